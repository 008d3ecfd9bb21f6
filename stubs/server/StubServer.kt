/*
 * Answers the app's /api/ calls from the JSON data file read once at start, keeping registered
 * devices and the orders' paid flags in memory only while the server object lives. Requests are
 * handled one at a time under a lock on the instance.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64

/**
 * Stand-in for the shop's web server, which this project does not hold: a small working replacement
 * that answers the endpoints the app calls, with the users, stores and orders of a plain JSON data
 * file (data.json beside this file) and the devices registered while it runs. It listens on this
 * machine only; port 0 takes a free one.
 */
class StubServer(dataFile: File = File("stubs/server/data.json"), port: Int = 0) {
    private val data = JSONObject(dataFile.readText())
    val users: List<JSONObject> = objects(data.getJSONArray("users"))
    val stores: List<JSONObject> = objects(data.getJSONArray("stores"))
    val orders: List<JSONObject> = objects(data.getJSONArray("orders"))
    val devices = mutableMapOf<String, JSONObject>()

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val baseUrl: String get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/api/") { ex -> handle(ex) }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrElse { JSONObject() }
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, out) = synchronized(this) {
            val user = users.firstOrNull { token != null && it.optString("token") == token }
            when (ex.requestURI.path) {
                "/api/cfm_login_google.php" -> login(googleEmail(body.optString("id_token"))?.let { email ->
                    users.firstOrNull { it.optString("email").equals(email, ignoreCase = true) }
                })
                "/api/cfm_login_zalo.php" -> login(users.firstOrNull {
                    it.optString("zalo_id").isNotBlank() && "zalo:" + it.optString("zalo_id") == body.optString("access_token")
                })
                "/api/cfm_stores.php" -> if (user == null) unauthorized() else 200 to ok().put("stores", JSONArray(storesOf(user)))
                "/api/cfm_device_register.php" -> register(user, body)
                "/api/cfm_confirm_order_payment.php" -> confirm(user, body)
                else -> 404 to err("not_found")
            }
        }
        val bytes = out.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    // The e-mail in a Google id token's payload; the signature is not checked here.
    private fun googleEmail(idToken: String): String? = runCatching {
        JSONObject(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]), Charsets.UTF_8)).getString("email")
    }.getOrNull()

    private fun login(user: JSONObject?) =
        if (user == null) unauthorized() else 200 to ok().put("token", user.getString("token")).put("name", user.getString("name"))

    private fun storesOf(user: JSONObject) = stores.filter { it.getLong("user_id") == user.getLong("id") }

    private fun register(user: JSONObject?, body: JSONObject): Pair<Int, JSONObject> {
        if (user == null) return unauthorized()
        val store = storesOf(user).firstOrNull { it.getLong("id") == body.optLong("store_id") }
            ?: return 404 to err("store_not_found")
        devices[body.getString("device_id")] = JSONObject()
            .put("store_id", store.getLong("id"))
            .put("device_name", body.optString("device_name"))
            .put("settings", body.optJSONObject("banks_config_json") ?: JSONObject())
        return 200 to ok().put("message", "Đã đăng ký thiết bị cho " + store.getString("name"))
    }

    private fun confirm(user: JSONObject?, body: JSONObject): Pair<Int, JSONObject> {
        if (user == null) return unauthorized()
        val device = devices[body.optString("device_id")] ?: return 409 to err("device_not_registered")
        val storeId = body.optLong("store_id")
        if (device.getLong("store_id") != storeId) return 409 to err("device_store_mismatch")
        val code = normCode(body.optString("order_code"))
        if (code.isEmpty()) return 200 to ok().put("status", "recorded")
        val order = orders.firstOrNull { it.getLong("store_id") == storeId && normCode(it.getString("code")) == code }
            ?: return 404 to err("order_not_found")
        val got = body.optLong("amount_vnd")
        val want = order.getLong("amount_vnd")
        if (got < want) return 409 to err("amount_mismatch").put("order_amount_vnd", want).put("got_amount_vnd", got)
        val status = if (order.optBoolean("paid")) "already_confirmed" else "confirmed"
        order.put("paid", true)
        return 200 to ok().put("status", status).put("order_code_display", "#" + order.getString("code"))
    }

    private fun normCode(s: String) = s.uppercase().replace(Regex("[^A-Z0-9]"), "")
    private fun ok() = JSONObject().put("ok", true)
    private fun err(code: String) = JSONObject().put("ok", false).put("error", code)
    private fun unauthorized() = 401 to err("unauthorized")

    private fun objects(arr: JSONArray) = (0 until arr.length()).map { arr.getJSONObject(it) }
}
