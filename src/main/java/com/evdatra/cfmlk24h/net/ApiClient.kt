package com.evdatra.cfmlk24h.net

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * JSON over HTTP to the shop's server. The base URL is a setting: the system property
 * [BASE_URL_PROPERTY], else [DEFAULT_BASE_URL] (a server on this machine).
 */
class ApiClient(private val baseUrl: String = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL) {

    /**
     * Returns the answer's JSON with "http" set to the status code; an answer that is not JSON gives
     * {"ok":false,"error":"bad_response"}. An I/O failure throws.
     */
    fun postJson(path: String, body: JSONObject, jwt: String?): JSONObject {
        val conn = URL(baseUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            if (!jwt.isNullOrBlank()) conn.setRequestProperty("Authorization", "Bearer $jwt")
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            val json = runCatching { JSONObject(text) }
                .getOrElse { JSONObject().put("ok", false).put("error", "bad_response") }
            return json.put("http", code)
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        const val BASE_URL_PROPERTY = "cfm.api.base_url"
        const val DEFAULT_BASE_URL = "http://localhost:8080"
    }
}
