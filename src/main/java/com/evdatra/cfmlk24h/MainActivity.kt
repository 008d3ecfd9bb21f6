package com.evdatra.cfmlk24h

import android.content.Context
import androidx.compose.runtime.MutableState
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.StoreItem
import com.evdatra.cfmlk24h.util.SimpleAppInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Getter and setter helpers for the app's Compose state.
private fun readJwt(jwtDelegate: MutableState<String>) = jwtDelegate.value
private fun writeJwt(jwtDelegate: MutableState<String>, v: String) { jwtDelegate.value = v }

private fun readUserName(userNameDelegate: MutableState<String>) = userNameDelegate.value
private fun writeUserName(userNameDelegate: MutableState<String>, v: String) { userNameDelegate.value = v }

private fun readStores(storesDelegate: MutableState<List<StoreItem>>) = storesDelegate.value
private fun writeStores(storesDelegate: MutableState<List<StoreItem>>, v: List<StoreItem>) { storesDelegate.value = v }

private fun readStoreId(storeIdDelegate: MutableState<Long>) = storeIdDelegate.value
private fun writeStoreId(storeIdDelegate: MutableState<Long>, v: Long) { storeIdDelegate.value = v }

private fun readRegOk(regOkDelegate: MutableState<Boolean>) = regOkDelegate.value
private fun writeRegOk(regOkDelegate: MutableState<Boolean>, v: Boolean) { regOkDelegate.value = v }

private fun readRegMsg(regMsgDelegate: MutableState<String>) = regMsgDelegate.value
private fun writeRegMsg(regMsgDelegate: MutableState<String>, v: String) { regMsgDelegate.value = v }

private fun readRegAt(regAtDelegate: MutableState<Long>) = regAtDelegate.value
private fun writeRegAt(regAtDelegate: MutableState<Long>, v: Long) { regAtDelegate.value = v }

private fun readVip(vipDelegate: MutableState<Boolean>): Boolean = vipDelegate.value
private fun writeVip(vipDelegate: MutableState<Boolean>, v: Boolean) { vipDelegate.value = v }

private fun readAutoCheckUpdate(autoCheckUpdateDelegate: MutableState<Boolean>): Boolean =
    autoCheckUpdateDelegate.value

private fun writeAutoCheckUpdate(autoCheckUpdateDelegate: MutableState<Boolean>, v: Boolean) {
    autoCheckUpdateDelegate.value = v
}

private fun readBankApps(bankAppsDelegate: MutableState<List<SimpleAppInfo>>) = bankAppsDelegate.value
private fun writeBankApps(bankAppsDelegate: MutableState<List<SimpleAppInfo>>, v: List<SimpleAppInfo>) {
    bankAppsDelegate.value = v
}

private fun readBankAppsLoaded(bankAppsLoadedDelegate: MutableState<Boolean>) = bankAppsLoadedDelegate.value
private fun writeBankAppsLoaded(bankAppsLoadedDelegate: MutableState<Boolean>, v: Boolean) {
    bankAppsLoadedDelegate.value = v
}

private fun readShowOnlyLikelyBanks(showOnlyLikelyBanksDelegate: MutableState<Boolean>) =
    showOnlyLikelyBanksDelegate.value

private fun writeShowOnlyLikelyBanks(showOnlyLikelyBanksDelegate: MutableState<Boolean>, v: Boolean) {
    showOnlyLikelyBanksDelegate.value = v
}

private fun readBankSearch(bankSearchDelegate: MutableState<String>) = bankSearchDelegate.value
private fun writeBankSearch(bankSearchDelegate: MutableState<String>, v: String) { bankSearchDelegate.value = v }

private fun readSelectedBankPkgs(selectedBankPkgsDelegate: MutableState<Set<String>>) =
    selectedBankPkgsDelegate.value

private fun writeSelectedBankPkgs(selectedBankPkgsDelegate: MutableState<Set<String>>, v: Set<String>) {
    selectedBankPkgsDelegate.value = v
}

private fun readNotifFilterMode(notifFilterModeDelegate: MutableState<String>) = notifFilterModeDelegate.value
private fun writeNotifFilterMode(notifFilterModeDelegate: MutableState<String>, v: String) {
    notifFilterModeDelegate.value = v
}

private fun readAutoLearnBankPkgs(autoLearnBankPkgsDelegate: MutableState<Boolean>) =
    autoLearnBankPkgsDelegate.value

private fun writeAutoLearnBankPkgs(autoLearnBankPkgsDelegate: MutableState<Boolean>, v: Boolean) {
    autoLearnBankPkgsDelegate.value = v
}

private fun readBankKeywords(bankKeywordsDelegate: MutableState<String>) = bankKeywordsDelegate.value
private fun writeBankKeywords(bankKeywordsDelegate: MutableState<String>, v: String) {
    bankKeywordsDelegate.value = v
}

private fun readRequirePlusAmount(requirePlusAmountDelegate: MutableState<Boolean>) =
    requirePlusAmountDelegate.value

private fun writeRequirePlusAmount(requirePlusAmountDelegate: MutableState<Boolean>, v: Boolean) {
    requirePlusAmountDelegate.value = v
}

private fun readBlockPromoNotifs(blockPromoNotifsDelegate: MutableState<Boolean>) = blockPromoNotifsDelegate.value
private fun writeBlockPromoNotifs(blockPromoNotifsDelegate: MutableState<Boolean>, v: Boolean) {
    blockPromoNotifsDelegate.value = v
}

private fun readPromoKeywords(promoKeywordsDelegate: MutableState<String>) = promoKeywordsDelegate.value
private fun writePromoKeywords(promoKeywordsDelegate: MutableState<String>, v: String) {
    promoKeywordsDelegate.value = v
}

private fun readStrictChannelWhitelist(strictChannelWhitelistDelegate: MutableState<Boolean>) =
    strictChannelWhitelistDelegate.value

private fun writeStrictChannelWhitelist(strictChannelWhitelistDelegate: MutableState<Boolean>, v: Boolean) {
    strictChannelWhitelistDelegate.value = v
}

private fun readStrictChannelAllowUnknown(strictChannelAllowUnknownDelegate: MutableState<Boolean>) =
    strictChannelAllowUnknownDelegate.value

private fun writeStrictChannelAllowUnknown(strictChannelAllowUnknownDelegate: MutableState<Boolean>, v: Boolean) {
    strictChannelAllowUnknownDelegate.value = v
}

private fun readChannelsUiTick(channelsUiTickDelegate: MutableState<Int>) = channelsUiTickDelegate.value
private fun writeChannelsUiTick(channelsUiTickDelegate: MutableState<Int>, v: Int) {
    channelsUiTickDelegate.value = v
}

private fun readEnableTxWithCode(enableTxWithCodeDelegate: MutableState<Boolean>) =
    enableTxWithCodeDelegate.value

private fun writeEnableTxWithCode(enableTxWithCodeDelegate: MutableState<Boolean>, v: Boolean) {
    enableTxWithCodeDelegate.value = v
}

private fun readEnableTxWithoutCode(enableTxWithoutCodeDelegate: MutableState<Boolean>) =
    enableTxWithoutCodeDelegate.value

private fun writeEnableTxWithoutCode(enableTxWithoutCodeDelegate: MutableState<Boolean>, v: Boolean) {
    enableTxWithoutCodeDelegate.value = v
}

private fun readPushMode(pushModeDelegate: MutableState<String>) = pushModeDelegate.value
private fun writePushMode(pushModeDelegate: MutableState<String>, v: String) { pushModeDelegate.value = v }

private fun formatTime(ts: Long): String {
    // A timestamp of zero or below is treated as unset and yields an empty string, so the UI shows
    // no time rather than the epoch start.
    if (ts <= 0) return ""
    // A new formatter is built on every call because SimpleDateFormat is not thread-safe, so one
    // instance must not be shared. The pattern has no year and uses 24-hour HH, so 21:07 prints as
    // "21:07", not "09:07".
    val fmt = SimpleDateFormat("HH:mm dd/MM", Locale.getDefault())
    // The value is read as epoch milliseconds and printed in the device's default time zone, so
    // the same stored value can show differently on another device.
    return fmt.format(Date(ts))
}

// Reloads permission status and all settings from preferences into the UI state.
private fun refreshAll(
    nlEnabledDelegate: MutableState<Boolean>,
    ctx: Context,
    notifPermGrantedDelegate: MutableState<Boolean>,
    prefs: AppPrefs,
    jwtDelegate: MutableState<String>,
    userNameDelegate: MutableState<String>,
    storeIdDelegate: MutableState<Long>,
    regOkDelegate: MutableState<Boolean>,
    regMsgDelegate: MutableState<String>,
    regAtDelegate: MutableState<Long>,
    vipDelegate: MutableState<Boolean>,
    selectedBankPkgsDelegate: MutableState<Set<String>>,
    notifFilterModeDelegate: MutableState<String>,
    autoLearnBankPkgsDelegate: MutableState<Boolean>,
    bankKeywordsDelegate: MutableState<String>,
    requirePlusAmountDelegate: MutableState<Boolean>,
    blockPromoNotifsDelegate: MutableState<Boolean>,
    promoKeywordsDelegate: MutableState<String>,
    strictChannelWhitelistDelegate: MutableState<Boolean>,
    strictChannelAllowUnknownDelegate: MutableState<Boolean>,
    enableTxWithCodeDelegate: MutableState<Boolean>,
    enableTxWithoutCodeDelegate: MutableState<Boolean>,
    pushModeDelegate: MutableState<String>
) {
    // Only the states passed in are overwritten. Stores, bank apps, bank search text, the
    // likely-banks toggle, auto-check-update and the channel tick keep their current values.
    nlEnabledDelegate.value = isNotificationListenerEnabled(ctx)
    // Both permission flags are read from the system, not from prefs, so a change the user made in
    // system settings shows up on the next refresh.
    notifPermGrantedDelegate.value = hasPostNotifPerm(ctx)
    writeJwt(jwtDelegate, prefs.jwt)
    // A null stored name becomes an empty string because the state holds a non-null String.
    writeUserName(userNameDelegate, prefs.userName ?: "")
    writeStoreId(storeIdDelegate, prefs.selectedStoreId)
    writeRegOk(regOkDelegate, prefs.deviceRegOk)
    // A null registration message is stored as an empty string, matching the other String states.
    writeRegMsg(regMsgDelegate, prefs.deviceRegMsg ?: "")
    // This is the raw registration time. formatTime turns zero or below into an empty label.
    writeRegAt(regAtDelegate, prefs.deviceRegAt)
    writeVip(vipDelegate, prefs.vipBackground)
    // The whole selected-package set is replaced with the saved one, so picks made in the UI but
    // not yet written to prefs are dropped.
    writeSelectedBankPkgs(selectedBankPkgsDelegate, prefs.allowedNotifPackages)
    writeNotifFilterMode(notifFilterModeDelegate, prefs.notifFilterMode)
    writeAutoLearnBankPkgs(autoLearnBankPkgsDelegate, prefs.autoLearnBankPackages)
    writeBankKeywords(bankKeywordsDelegate, prefs.bankKeywords)
    writeRequirePlusAmount(requirePlusAmountDelegate, prefs.requirePlusAmount)
    writeBlockPromoNotifs(blockPromoNotifsDelegate, prefs.blockPromoNotifs)
    writePromoKeywords(promoKeywordsDelegate, prefs.promoKeywords)
    writeStrictChannelWhitelist(strictChannelWhitelistDelegate, prefs.strictChannelWhitelist)
    writeStrictChannelAllowUnknown(strictChannelAllowUnknownDelegate, prefs.strictChannelAllowUnknown)
    writeEnableTxWithCode(enableTxWithCodeDelegate, prefs.enableTransfersWithOrderCode)
    writeEnableTxWithoutCode(enableTxWithoutCodeDelegate, prefs.enableTransfersWithoutOrderCode)
    // Every write here sets a Compose state, so each assignment can schedule recomposition of any
    // UI that reads it. Callers should run this on the main thread, as Compose expects for state
    // changes.
    writePushMode(pushModeDelegate, prefs.pushMode)
}
