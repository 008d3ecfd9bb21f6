@file:JvmName("MainActivityKt")

package com.evdatra.cfmlk24h

import android.Manifest
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evdatra.cfmlk24h.bg.VipForegroundService
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.StoreItem
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.util.SimpleAppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
private const val RC_APP_UPDATE = 9010
private const val RC_GOOGLE_SIGN_IN = 9001

@Composable
private fun AppScreen(
    onLoginGoogle: () -> Unit,
    onLoginZalo: () -> Unit,
    onOpenNotifListenerSettings: () -> Unit,
    onOpenAppSettings: () -> Unit,
    fromPlayStore: Boolean,
    onCheckUpdateNow: () -> Unit,
) {
    val ctx = LocalContext.current
    // Remembered so the same AppPrefs instance survives recomposition instead of being rebuilt on
    // every frame.
    val prefs = remember { AppPrefs(ctx) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // These states are seeded from prefs once, on first composition; refreshAll re-reads them on
    // each resume so changes made elsewhere show up.
    val jwt = remember { mutableStateOf(prefs.jwt) }
    val userName = remember { mutableStateOf(prefs.userName ?: "") }
    val notifPermGranted = remember { mutableStateOf(hasPostNotifPerm(ctx)) }
    val nlEnabled = remember { mutableStateOf(isNotificationListenerEnabled(ctx)) }

    // The permission result is the only place notifPermGranted changes besides refreshAll.
    val askNotifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifPermGranted.value = it
    }

    // Ask for the notification permission once on Android 13+
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= 33 && !notifPermGranted.value) {
            // A launch failure is swallowed so the screen still composes; the permission row below
            // offers a manual retry.
            runCatching { askNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    val stores = remember { mutableStateOf<List<StoreItem>>(emptyList()) }
    val storeId = remember { mutableStateOf(prefs.selectedStoreId) }
    val regOk = remember { mutableStateOf(prefs.deviceRegOk) }
    val regMsg = remember { mutableStateOf(prefs.deviceRegMsg ?: "") }
    val regAt = remember { mutableStateOf(prefs.deviceRegAt) }
    val vip = remember { mutableStateOf(prefs.vipBackground) }
    val autoCheckUpdate = remember { mutableStateOf(prefs.autoCheckUpdate) }
    val bankApps = remember { mutableStateOf<List<SimpleAppInfo>>(emptyList()) }
    val bankAppsLoaded = remember { mutableStateOf(false) }
    val showOnlyLikelyBanks = remember { mutableStateOf(true) }
    val bankSearch = remember { mutableStateOf("") }
    val selectedBankPkgs = remember { mutableStateOf(prefs.allowedNotifPackages) }
    val notifFilterMode = remember { mutableStateOf(prefs.notifFilterMode) }
    val autoLearnBankPkgs = remember { mutableStateOf(prefs.autoLearnBankPackages) }
    val bankKeywords = remember { mutableStateOf(prefs.bankKeywords) }
    val requirePlusAmount = remember { mutableStateOf(prefs.requirePlusAmount) }
    val blockPromoNotifs = remember { mutableStateOf(prefs.blockPromoNotifs) }
    val promoKeywords = remember { mutableStateOf(prefs.promoKeywords) }
    val strictChannelWhitelist = remember { mutableStateOf(prefs.strictChannelWhitelist) }
    val strictChannelAllowUnknown = remember { mutableStateOf(prefs.strictChannelAllowUnknown) }
    val channelsUiTick = remember { mutableStateOf(0) }
    val enableTxWithCode = remember { mutableStateOf(prefs.enableTransfersWithOrderCode) }
    val enableTxWithoutCode = remember { mutableStateOf(prefs.enableTransfersWithoutOrderCode) }
    val pushMode = remember { mutableStateOf(prefs.pushMode) }

    // Re-read permissions and settings whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        // An observer added to an already-resumed lifecycle also receives ON_RESUME, so this runs
        // once on attach as well.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                refreshAll(
                    nlEnabled, ctx, notifPermGranted, prefs, jwt, userName, storeId, regOk, regMsg, regAt, vip,
                    selectedBankPkgs, notifFilterMode, autoLearnBankPkgs, bankKeywords, requirePlusAmount,
                    blockPromoNotifs, promoKeywords, strictChannelWhitelist, strictChannelAllowUnknown,
                    enableTxWithCode, enableTxWithoutCode, pushMode,
                )
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Recent payment events observed from Room; null when the database cannot be opened
    val eventsFlow = remember {
        // Remembered so the Room query and its Flow are created once; at most 50 recent events are
        // observed.
        runCatching { CfmDb.get(ctx).paymentEventDao().observeRecent(50) }.getOrNull()
    }
    // With no flow, there is no state to collect and the list falls back to empty.
    val eventsState = eventsFlow?.collectAsState(initial = emptyList())
    val events = eventsState?.value ?: emptyList()

    val scroll = rememberScrollState()

    LaunchedEffect(Unit) {
        // Runs on the remembered scope, so the job is cancelled when the screen leaves
        // composition, not when this effect restarts.
        scope.launch(Dispatchers.IO) {
            val pm = ctx.packageManager
            bankApps.value = pm.getInstalledApplications(0).map {
                SimpleAppInfo(it.packageName, pm.getApplicationLabel(it).toString())
            }
            // Set after the list is assigned, so a true flag always comes with the loaded list.
            bankAppsLoaded.value = true
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll)
            .padding(12.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "CFMLK24h – Xác nhận nhận tiền",
            style = MaterialTheme.typography.titleLarge,
        )

        // Shown when opening the database threw while the flow was being built.
        if (eventsFlow == null) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Text("Không mở được dữ liệu sự kiện", modifier = Modifier.padding(12.dp))
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A blank token counts as logged out, the same as null.
                if (jwt.value.isNullOrBlank()) {
                    Button(onClick = onLoginGoogle) { Text("Đăng nhập Google") }
                    Button(onClick = onLoginZalo) { Text("Đăng nhập Zalo") }
                } else {
                    Text("Tài khoản: " + userName.value)
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Quyền & cài đặt")
                Divider()

                Text("Cập nhật ứng dụng (CH Play)")
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text("Tự kiểm tra cập nhật")
                    // The switch writes both the UI state and prefs, so the choice persists across
                    // restarts.
                    Switch(
                        checked = autoCheckUpdate.value,
                        onCheckedChange = {
                            autoCheckUpdate.value = it
                            prefs.autoCheckUpdate = it
                        },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onCheckUpdateNow) {
                        Text("Kiểm tra")
                    }
                }
                // The hint appears only when the install did not come from the Play Store.
                if (!fromPlayStore) {
                    Text(
                        "Lưu ý: In-app update chỉ hoạt động khi bạn cài ứng dụng từ CH Play.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("VIP chạy nền")
                    // This local copy is read from prefs only on first composition; vip.value,
                    // which refreshAll updates, drives the status text below.
                    var v by remember { mutableStateOf(prefs.vipBackground) }
                    Switch(
                        checked = v,
                        onCheckedChange = {
                            v = it
                            prefs.vipBackground = it
                            vip.value = it
                            if (it) {
                                // Turning VIP on starts the foreground service and then
                                // re-registers with true; turning it off only stops the service.
                                VipForegroundService.start(ctx)
                                kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, true)
                            } else VipForegroundService.stop(ctx)
                        },
                    )
                }
                Text(
                    "Trạng thái VIP: " + if (vip.value && VipForegroundService.isRunning()) "Đang chạy" else if (vip.value) "Đã bật" else "Tắt",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Battery optimisation is read directly on each recomposition, not held in
                    // state.
                    Text("Tối ưu pin: " + if (isIgnoringBatteryOptimizations(ctx)) "OK" else "Chưa")
                    if (!isIgnoringBatteryOptimizations(ctx)) {
                        Button(onClick = { openIgnoreBatteryOptimizations(ctx) }) { Text("Mở") }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("POST_NOTIFICATIONS: " + if (notifPermGranted.value) "OK" else "Chưa")
                    // The request button exists only on API 33+, where POST_NOTIFICATIONS is a
                    // runtime permission.
                    if (Build.VERSION.SDK_INT >= 33 && !notifPermGranted.value) {
                        Button(onClick = { askNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS) }) { Text("Cho phép") }
                    }
                }
                // Notification listener not enabled yet: offer to open its settings
                if (!nlEnabled.value) {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Button(onClick = onOpenNotifListenerSettings) { Text("Mở cài đặt") }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Notification access: " + if (nlEnabled.value) "OK" else "Chưa")
                    Button(onClick = { onOpenNotifListenerSettings() }) { Text("Mở cài đặt") }
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Bật đọc thông báo")
                    var v by remember { mutableStateOf(prefs.enableNotif) }
                    Switch(
                        checked = v,
                        onCheckedChange = {
                            if (it && !nlEnabled.value) {
                                Toast.makeText(
                                    ctx,
                                    "Bạn cần bật Notification access để đọc thông báo ngân hàng",
                                    Toast.LENGTH_LONG,
                                ).show()
                                onOpenNotifListenerSettings()
                                v = false
                                prefs.enableNotif = false
                                // Registration still runs, so the stored false is sent just as in
                                // the normal branch.
                                kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                            } else {
                                v = it
                                prefs.enableNotif = it
                                kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                            }
                        },
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Bật đọc thành tiếng")
                    var v by remember { mutableStateOf(prefs.enableTts) }
                    Switch(
                        checked = v,
                        onCheckedChange = {
                            v = it
                            prefs.enableTts = it
                            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                        },
                    )
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Lặp đọc")
                    // A stored count outside 2..4 is shown clamped, for example 1 as 2 and 7 as 4;
                    // prefs keep the raw value until a button is pressed.
                    var repeat by remember { mutableStateOf(prefs.ttsRepeatCount.coerceIn(2, 4)) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        fun setRepeat(v: Int) {
                            repeat = v
                            prefs.ttsRepeatCount = v
                            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                        }
                        // The button for the current count is disabled, so pressing it cannot
                        // re-register the same value.
                        Button(onClick = { setRepeat(2) }, enabled = repeat != 2) { Text("2") }
                        Button(onClick = { setRepeat(3) }, enabled = repeat != 3) { Text("3") }
                        Button(onClick = { setRepeat(4) }, enabled = repeat != 4) { Text("4") }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Hiện thông báo hệ thống")
                    var v by remember { mutableStateOf(prefs.showSystemNotification) }
                    Switch(
                        checked = v,
                        onCheckedChange = {
                            v = it
                            prefs.showSystemNotification = it
                            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                        },
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { openInstallTtsData(ctx) }) { Text("Cài dữ liệu TTS") }
                    Button(onClick = { openTtsSettings(ctx) }) { Text("Cài đặt TTS") }
                }
                Button(onClick = onOpenAppSettings) { Text("Cài đặt ứng dụng") }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Lọc thông báo ngân hàng")
                Text("Chế độ: " + notifFilterMode.value)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Cửa hàng")
                Text("Store ID: " + storeId.value)
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Sự kiện gần đây")
                LazyColumn(modifier = Modifier.height(220.dp)) {
                    items(events) { event ->
                        Text(text = event.toString(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // The database is opened on IO first, with any failure ignored, and then refreshAll runs back
    // on the composition's dispatcher.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.IO) {
            runCatching { CfmDb.get(ctx) }
        }
        refreshAll(
            nlEnabled, ctx, notifPermGranted, prefs, jwt, userName, storeId, regOk, regMsg, regAt, vip,
            selectedBankPkgs, notifFilterMode, autoLearnBankPkgs, bankKeywords, requirePlusAmount,
            blockPromoNotifs, promoKeywords, strictChannelWhitelist, strictChannelAllowUnknown,
            enableTxWithCode, enableTxWithoutCode, pushMode,
        )
    }

    // Register the device as soon as a login and a store are both present
    LaunchedEffect(jwt.value, storeId.value) {
        // Zero or a negative id means no store is selected, so no registration is attempted.
        if (!jwt.value.isNullOrBlank() && storeId.value > 0L) {
            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
        }
    }

    // Logged in without a selected store: load the store list in the background
    LaunchedEffect(jwt.value) {
        // Restarts whenever the token changes; logging out makes the effect return immediately.
        val token = jwt.value
        if (token.isNullOrBlank()) return@LaunchedEffect
        // This reads prefs rather than storeId, so a store saved earlier blocks auto-selection
        // even before the state is refreshed.
        if (prefs.selectedStoreId > 0L) return@LaunchedEffect
        scope.launch(Dispatchers.IO) {
            // Only a single store is picked automatically; an empty list or several stores make
            // singleOrNull return null and nothing is chosen.
            val only = stores.value.singleOrNull() ?: return@launch
            // Changing storeId also restarts the registration effect keyed on it above.
            storeId.value = only.id
            prefs.selectedStoreId = only.id
            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
        }
    }
}
