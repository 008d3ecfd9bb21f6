/*
 * Keeps the app's settings and small state in one private SharedPreferences store, with each
 * property reading its key on every get and writing it with apply() on every set, so the object
 * caches nothing itself. Most getters fall back to a fixed default when the key is absent. Some
 * setters normalise first: modes are trimmed, lowercased and replaced when unknown, the TTS count
 * is clamped, and package names are lowercased. Per-package notification channel lists are kept as
 * JSON text under three keys, and each record, set or clear call reads the whole text, changes one
 * package entry and writes it all back.
 */
package com.evdatra.cfmlk24h.data

import android.content.Context
import android.os.Build

import java.util.LinkedHashSet
import java.util.UUID

import org.json.JSONArray
import org.json.JSONObject

/**
 * The Context is a plain constructor parameter rather than a property, so it is used only to open
 * the store and is not kept in a field.
 */
class AppPrefs(ctx: Context) {

    /**
     * Every property and channel helper below goes through this one store, and apply() updates its
     * in-memory values at once while the disk write happens in the background.
     */
    private val sp = ctx.getSharedPreferences("cfm_prefs", Context.MODE_PRIVATE)

    /**
     * Null when never stored. Assigning null removes the key, because putString with a null value
     * acts as a removal.
     */
    var jwt: String?
        get() = sp.getString("jwt", null)
        set(v) {
            sp.edit().putString("jwt", v).apply()
        }

    var userName: String?
        get() = sp.getString("user_name", null)
        set(v) {
            sp.edit().putString("user_name", v).apply()
        }

    /** ID thiết bị cố định; nếu chưa có thì tạo UUID (bỏ dấu '-') và lưu lại. */
    var deviceId: String
        get() {
            // A blank stored value counts as missing, so a blank written through the setter is
            // replaced by a fresh id on the next read.
            val cur = sp.getString("device_id", null)
            if (!cur.isNullOrBlank()) return cur
            // The 36-character UUID text loses its four hyphens, which leaves 32 hex characters.
            val newId = UUID.randomUUID().toString().replace("-", "")
            sp.edit().putString("device_id", newId).apply()
            return newId
        }
        set(v) {
            // Stored exactly as given, with no trimming or format check.
            sp.edit().putString("device_id", v).apply()
        }

    /**
     * Reads 0 when no store id has ever been saved.
     */
    var selectedStoreId: Long
        get() = sp.getLong("store_id", 0L)
        set(v) {
            sp.edit().putLong("store_id", v).apply()
        }

    var enableNotif: Boolean
        get() = sp.getBoolean("enable_notif", true)
        set(v) {
            sp.edit().putBoolean("enable_notif", v).apply()
        }

    var enableTts: Boolean
        get() = sp.getBoolean("enable_tts", false)
        set(v) {
            sp.edit().putBoolean("enable_tts", v).apply()
        }

    /**
     * Both transfer switches default to true, so with no saved value each kind is enabled.
     */
    var enableTransfersWithOrderCode: Boolean
        get() = sp.getBoolean("enable_tx_with_code", true)
        set(v) {
            sp.edit().putBoolean("enable_tx_with_code", v).apply()
        }

    var enableTransfersWithoutOrderCode: Boolean
        get() = sp.getBoolean("enable_tx_without_code", true)
        set(v) {
            sp.edit().putBoolean("enable_tx_without_code", v).apply()
        }

    /**
     * Chế độ gửi case sang WEB: all / order_only / off.
     * Giá trị khác được lưu thành all.
     */
    var pushMode: String
        get() = sp.getString("push_mode", PUSH_MODE_ALL) ?: PUSH_MODE_ALL
        set(v) {
            // For example, " Order_Only " is stored as order_only, while "none" matches none of
            // the three and is stored as all.
            val s = v.trim().lowercase()
            val ok = s == PUSH_MODE_OFF || s == PUSH_MODE_ORDER_ONLY || s == PUSH_MODE_ALL
            sp.edit().putString("push_mode", if (ok) s else PUSH_MODE_ALL).apply()
        }

    /** Số lần đọc TTS (giới hạn 1–4). */
    var ttsRepeatCount: Int
        get() = sp.getInt("tts_repeat", 2).coerceIn(1, 4)
        set(v) {
            // For example, 0 is saved as 1 and 7 as 4. The getter clamps again, so the default of
            // 2 or any stored int still lands in 1..4.
            sp.edit().putInt("tts_repeat", v.coerceIn(1, 4)).apply()
        }

    var showSystemNotification: Boolean
        get() = sp.getBoolean("show_system_notif", true)
        set(v) {
            sp.edit().putBoolean("show_system_notif", v).apply()
        }

    var autoCheckUpdate: Boolean
        get() = sp.getBoolean("auto_check_update", true)
        set(v) {
            sp.edit().putBoolean("auto_check_update", v).apply()
        }

    /** Epoch ms lần cuối hiện dialog update. */
    var lastUpdatePromptAt: Long
        get() = sp.getLong("last_update_prompt_at", 0L)
        set(v) {
            // 0 when no prompt time has been saved.
            sp.edit().putLong("last_update_prompt_at", v).apply()
        }

    var vipBackground: Boolean
        get() = sp.getBoolean("vip_background", false)
        set(v) {
            sp.edit().putBoolean("vip_background", v).apply()
        }

    /**
     * The deviceReg* values and lastRegAttemptAt are separate keys, each saved by its own apply(),
     * so nothing here writes them together as one unit.
     */
    var deviceRegOk: Boolean
        get() = sp.getBoolean("device_reg_ok", false)
        set(v) {
            sp.edit().putBoolean("device_reg_ok", v).apply()
        }

    var deviceRegAt: Long
        get() = sp.getLong("device_reg_at", 0L)
        set(v) {
            sp.edit().putLong("device_reg_at", v).apply()
        }

    /** StoreId ứng với lần bind thiết bị thành công (`deviceRegOk`). */
    var deviceRegStoreId: Long
        get() = sp.getLong("device_reg_store_id", 0L)
        set(v) {
            sp.edit().putLong("device_reg_store_id", v).apply()
        }

    /** SHA-256 của body ứng với lần bind thiết bị thành công (`deviceRegOk`). */
    var deviceRegBodyHash: String?
        get() = sp.getString("device_reg_body_hash", null)
        set(v) {
            sp.edit().putString("device_reg_body_hash", v).apply()
        }

    var deviceRegMsg: String?
        get() = sp.getString("device_reg_msg", null)
        set(v) {
            sp.edit().putString("device_reg_msg", v).apply()
        }

    /** Lần cuối app cố bind thiết bị (thành công hoặc lỗi). */
    var lastRegAttemptAt: Long
        get() = sp.getLong("device_reg_attempt_at", 0L)
        set(v) {
            sp.edit().putLong("device_reg_attempt_at", v).apply()
        }

    /**
     * Chế độ hứng thông báo: auto / allowlist / open.
     * Giá trị khác được lưu thành auto.
     */
    var notifFilterMode: String
        get() = sp.getString("notif_filter_mode", NOTIF_MODE_AUTO) ?: NOTIF_MODE_AUTO
        set(v) {
            val s = v.trim().lowercase()
            val ok = s == NOTIF_MODE_AUTO || s == NOTIF_MODE_ALLOWLIST || s == NOTIF_MODE_OPEN
            // For example, "ALLOWLIST" is stored as allowlist, and any other word is stored as
            // auto.
            sp.edit().putString("notif_filter_mode", if (ok) s else NOTIF_MODE_AUTO).apply()
        }

    var autoLearnBankPackages: Boolean
        get() = sp.getBoolean("auto_learn_bank_pkgs", true)
        set(v) {
            sp.edit().putBoolean("auto_learn_bank_pkgs", v).apply()
        }

    /** Whitelist package được phép hứng thông báo (chữ thường, bỏ mục rỗng). */
    var allowedNotifPackages: Set<String>
        get() {
            val s = sp.getStringSet("allowed_notif_pkgs", null)
            // An absent key gives the empty default set.
            val base = if (s == null) DEFAULT_ALLOWED_NOTIF_PACKAGES else s
            // Reading also trims, lowercases and drops blanks, so entries that differ only by case
            // or spacing collapse into one. For example, {"A.b", "a.b "} reads back as {"a.b"}.
            return base.mapNotNull { it?.trim()?.lowercase() }.filter { it.isNotBlank() }.toSet()
        }
        set(v) {
            // Saves a newly built set rather than changing one obtained from the store.
            sp.edit()
                .putStringSet(
                    "allowed_notif_pkgs",
                    v.map { it.trim().lowercase() }.filter { it.isNotBlank() }.toSet(),
                )
                .apply()
        }

    /**
     * Reads the whole normalised set, adds one entry and saves the set again. Adding a package
     * that is already present rewrites the same contents.
     */
    fun addAllowedNotifPackage(pkg: String) {
        val p = pkg.trim().lowercase()
        if (p.isBlank()) return
        allowedNotifPackages = allowedNotifPackages + p
    }

    var requirePlusAmount: Boolean
        get() = sp.getBoolean("require_plus_amount", false)
        set(v) {
            sp.edit().putBoolean("require_plus_amount", v).apply()
        }

    var blockPromoNotifs: Boolean
        get() = sp.getBoolean("block_promo_notifs", true)
        set(v) {
            sp.edit().putBoolean("block_promo_notifs", v).apply()
        }

    var promoKeywords: String
        get() = sp.getString("promo_keywords", DEFAULT_PROMO_KEYWORDS) ?: DEFAULT_PROMO_KEYWORDS
        set(v) {
            sp.edit().putString("promo_keywords", v).apply()
        }

    // Lưu channel-id đã thấy / bị chặn / được phép theo package (JSON).
    private var seenChannelsJson: String
        get() = sp.getString("seen_channels_json", "{}") ?: "{}"
        set(v) {
            sp.edit().putString("seen_channels_json", v).apply()
        }

    private var blockedChannelsJson: String
        get() = sp.getString("blocked_channels_json", "{}") ?: "{}"
        set(v) {
            sp.edit().putString("blocked_channels_json", v).apply()
        }

    /** Whitelist theo channel (mặc định tắt). */
    var strictChannelWhitelist: Boolean
        get() = sp.getBoolean("strict_channel_whitelist", false)
        set(v) {
            sp.edit().putBoolean("strict_channel_whitelist", v).apply()
        }

    var strictChannelAllowUnknown: Boolean
        get() = sp.getBoolean("strict_channel_allow_unknown", false)
        set(v) {
            sp.edit().putBoolean("strict_channel_allow_unknown", v).apply()
        }

    private var allowedChannelsJson: String
        get() = sp.getString("allowed_channels_json", "{}") ?: "{}"
        set(v) {
            sp.edit().putString("allowed_channels_json", v).apply()
        }

    /**
     * Keeps a map from channel id to the last time it was seen, in epoch ms, under each package.
     * Seeing a channel again only refreshes its time. A blank id or package is ignored.
     */
    fun recordSeenChannel(pkgLower: String, channelId: String?) {
        val cid = channelId?.trim().orEmpty()
        if (cid.isBlank()) return
        val pkg = pkgLower.trim().lowercase()
        if (pkg.isBlank()) return
        // If the stored text does not parse, an empty object replaces it, so this write keeps only
        // the current package's entry.
        val o = runCatching { JSONObject(seenChannelsJson) }.getOrDefault(JSONObject())
        val arr = o.optJSONObject(pkg) ?: JSONObject()
        val nowMs = System.currentTimeMillis()
        arr.put(cid, nowMs)
        // Giới hạn để khỏi phình
        val keys = arr.keys().asSequence().toList()
        // Past 50 channels, the oldest by timestamp are removed until 50 remain. For example, 51
        // keys are sorted ascending by time and the first one is removed.
        if (keys.size > 50) {
            keys.sortedBy { arr.optLong(it, 0L) }.take(keys.size - 50).forEach { arr.remove(it) }
        }
        o.put(pkg, arr)
        seenChannelsJson = o.toString()
    }

    /**
     * Returns ids newest first. An unknown package or unparsable text gives an empty list.
     */
    fun getSeenChannels(pkgLower: String): List<String> {
        val pkg = pkgLower.trim().lowercase()
        val o = runCatching { JSONObject(seenChannelsJson) }.getOrDefault(JSONObject())
        val arr = o.optJSONObject(pkg) ?: return emptyList()
        return arr.keys().asSequence().toList().sortedByDescending { arr.optLong(it, 0L) }
    }

    /**
     * Blocked and allowed channels are kept as JSON arrays, unlike the seen map, which is an
     * object keyed by channel id. Blank entries are dropped, and LinkedHashSet keeps array order
     * while removing duplicates.
     */
    fun getBlockedChannels(pkgLower: String): Set<String> {
        val pkg = pkgLower.trim().lowercase()
        val o = runCatching { JSONObject(blockedChannelsJson) }.getOrDefault(JSONObject())
        val arr = o.optJSONArray(pkg) ?: return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i).trim()
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /**
     * A null or blank channel id always returns false.
     */
    fun isChannelBlocked(pkgLower: String, channelId: String?): Boolean {
        val cid = channelId?.trim().orEmpty()
        if (cid.isBlank()) return false
        return getBlockedChannels(pkgLower).contains(cid)
    }

    /**
     * Rebuilds the package's array from the current set in sorted order, so the saved order is
     * alphabetical. Removing the last id leaves an empty array under the package rather than
     * deleting the key.
     */
    fun setChannelBlocked(pkgLower: String, channelId: String, blocked: Boolean) {
        val pkg = pkgLower.trim().lowercase()
        val cid = channelId.trim()
        if (pkg.isBlank() || cid.isBlank()) return
        val o = runCatching { JSONObject(blockedChannelsJson) }.getOrDefault(JSONObject())
        // This parses the same saved text a second time. Only `o` is written back, with this
        // package's array replaced.
        val set = getBlockedChannels(pkg).toMutableSet()
        if (blocked) set.add(cid) else set.remove(cid)
        val arr = JSONArray()
        set.sorted().forEach { arr.put(it) }
        o.put(pkg, arr)
        blockedChannelsJson = o.toString()
    }

    /**
     * Uses the same layout and parsing as getBlockedChannels, but on the allowed-channel key.
     */
    fun getAllowedChannels(pkgLower: String): Set<String> {
        val pkg = pkgLower.trim().lowercase()
        val o = runCatching { JSONObject(allowedChannelsJson) }.getOrDefault(JSONObject())
        val arr = o.optJSONArray(pkg) ?: return emptySet()
        val out = LinkedHashSet<String>()
        for (i in 0 until arr.length()) {
            val v = arr.optString(i).trim()
            if (v.isNotBlank()) out.add(v)
        }
        return out
    }

    /**
     * A null or blank channel id always returns false.
     */
    fun isChannelAllowed(pkgLower: String, channelId: String?): Boolean {
        val cid = channelId?.trim().orEmpty()
        if (cid.isBlank()) return false
        return getAllowedChannels(pkgLower).contains(cid)
    }

    /**
     * Works like setChannelBlocked: it writes a sorted array, and an empty array remains after the
     * last removal.
     */
    fun setChannelAllowed(pkgLower: String, channelId: String, allowed: Boolean) {
        val pkg = pkgLower.trim().lowercase()
        val cid = channelId.trim()
        if (pkg.isBlank() || cid.isBlank()) return
        val o = runCatching { JSONObject(allowedChannelsJson) }.getOrDefault(JSONObject())
        val set = getAllowedChannels(pkg).toMutableSet()
        if (allowed) set.add(cid) else set.remove(cid)
        val arr = JSONArray()
        set.sorted().forEach { arr.put(it) }
        o.put(pkg, arr)
        allowedChannelsJson = o.toString()
    }

    /**
     * Each clear resets only its own key to an empty JSON object. The other two channel maps and
     * all plain settings are left as they are.
     */
    fun clearAllAllowedChannels() {
        allowedChannelsJson = "{}"
    }

    fun clearAllSeenChannels() {
        seenChannelsJson = "{}"
    }

    fun clearAllBlockedChannels() {
        blockedChannelsJson = "{}"
    }

    /**
     * Splits on commas only, so keywords with several words stay whole. For example, " Promo, ,TIN
     * tức " gives ["promo", "tin tức"].
     */
    fun promoKeywordList(): List<String> =
        promoKeywords
            .split(",")
            .map { it.trim().lowercase() }
            .filter { it.isNotBlank() }

    /**
     * False until it is set, since no default other than false is read.
     */
    var bankPkgInitDone: Boolean
        get() = sp.getBoolean("bank_pkg_init_done", false)
        set(v) {
            sp.edit().putBoolean("bank_pkg_init_done", v).apply()
        }

    /**
     * Without a saved value the full built-in list is returned. A saved value, even an empty one,
     * is returned as is.
     */
    var bankKeywords: String
        get() = sp.getString("bank_keywords", FULL_VN_BANK_KEYWORDS) ?: FULL_VN_BANK_KEYWORDS
        set(v) {
            sp.edit().putString("bank_keywords", v).apply()
        }

    /**
     * Returned without trimming or case changes. The built-in prefix is used only when the key is
     * absent.
     */
    var requirePrefix: String
        get() = sp.getString("require_prefix", DEFAULT_PREFIX) ?: DEFAULT_PREFIX
        set(v) {
            sp.edit().putString("require_prefix", v).apply()
        }

    /**
     * trim removes the joining space when either part is empty.
     */
    fun deviceName(): String =
        (Build.MANUFACTURER + " " + Build.MODEL).trim()

    /**
     * Puts the release name and the API level together in one text.
     */
    fun osVersion(): String =
        "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    companion object {
        const val DEFAULT_PREFIX = "LK24H"

        const val FULL_VN_BANK_KEYWORDS: String =
            "Vietcombank,VCB,VietinBank,Vietinbank,iPay,CTG,BIDV,Agribank,Techcombank,TCB," +
                "ACB,Sacombank,STB,VPBank,VPB,TPBank,TPB,MBBANK,MB Bank,HDBank,HDB,SHB,VIB,MSB,OCB,SeABank," +
                "Eximbank,LPBank,LienViet,LienVietPostBank,NamABank,Nam A Bank,VietABank,Viet A Bank,ABBank," +
                "BacABank,Bac A Bank,PVcomBank,PVCOMBANK,OceanBank,BaoViet,BaoVietBank,Saigonbank,VietBank," +
                "Kienlongbank,PGBank,NCB,SCB," +
                "ngân hàng,ngan hang,bank,banking"

        /**
         * Has the same value as FULL_VN_BANK_KEYWORDS.
         */
        const val DEFAULT_BANK_KEYWORDS: String = FULL_VN_BANK_KEYWORDS
        const val DEFAULT_PROMO_KEYWORDS =
            "khuyến mãi,ưu đãi,quảng cáo,promotion,promo,news,tin tức"

        /** Whitelist mặc định (rỗng). */
        val DEFAULT_ALLOWED_NOTIF_PACKAGES: Set<String> = emptySet()

        /**
         * pushMode and notifFilterMode compare lowercased input against these strings, so they
         * must stay lowercase for any value to be kept.
         */
        const val PUSH_MODE_ALL = "all"
        const val PUSH_MODE_ORDER_ONLY = "order_only"
        const val PUSH_MODE_OFF = "off"

        const val NOTIF_MODE_AUTO = "auto"
        const val NOTIF_MODE_ALLOWLIST = "allowlist"
        const val NOTIF_MODE_OPEN = "open"
    }
}
