/*
 * Builds the one Compose screen where a user signs in, grants permissions, tunes how bank
 * notifications are filtered and read aloud, picks a store and sees recent payment events.
 * AppScreen copies values from AppPrefs into remembered MutableState holders. Most controls write
 * the pref, then their state, then call kickRegister, so device registration runs again on a
 * background coroutine with the new settings. refreshAll reloads permission status and most prefs
 * into those holders at start and on each ON_RESUME, so changes made in system settings show up
 * when the user returns. Registration starts on its own once a login token and a positive store id
 * both exist.
 */
@file:JvmName("MainActivityKt")

package com.evdatra.cfmlk24h

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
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
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.evdatra.cfmlk24h.bg.VipForegroundService
import com.evdatra.cfmlk24h.data.AppPrefs
import com.evdatra.cfmlk24h.data.StoreItem
import com.evdatra.cfmlk24h.data.db.CfmDb
import com.evdatra.cfmlk24h.net.ApiClient
import com.evdatra.cfmlk24h.parse.BankMessageParser
import com.evdatra.cfmlk24h.util.DeviceRegistrar
import com.evdatra.cfmlk24h.util.SimpleAppInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal const val GOOGLE_WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
internal const val RC_APP_UPDATE = 9010
internal const val RC_GOOGLE_SIGN_IN = 9001

/**
 * Stateless towards its caller: login, settings and update actions are passed in as callbacks, and
 * fromPlayStore only decides whether the in-app update hint is shown. All other state is
 * remembered here and backed by AppPrefs, so the screen shows the same values after recreation as
 * long as the prefs still hold them.
 */
@Composable
internal fun AppScreen(
    onLoginGoogle: () -> Unit,
    onLoginZalo: () -> Unit,
    onOpenNotifListenerSettings: () -> Unit,
    onOpenAppSettings: () -> Unit,
    fromPlayStore: Boolean,
    onCheckUpdateNow: () -> Unit,
) {
    val ctx = LocalContext.current
    // remember keeps one AppPrefs for the life of this composition instead of building a new one
    // on every recomposition.
    val prefs = remember { AppPrefs(ctx) }
    // Coroutines launched in this scope outlive any single LaunchedEffect and are cancelled only
    // when AppScreen leaves composition, so work started here is not stopped when an effect key
    // changes.
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current

    // A missing token or name becomes "", so every later check can use isNullOrBlank or isNotBlank
    // without handling null.
    val jwt = remember { mutableStateOf(prefs.jwt ?: "") }
    val userName = remember { mutableStateOf(prefs.userName ?: "") }
    // Both permission flags start from the live system state; refreshAll updates them again on
    // every resume.
    val notifPermGranted = remember { mutableStateOf(hasPostNotifPerm(ctx)) }
    val nlEnabled = remember { mutableStateOf(isNotificationListenerEnabled(ctx)) }

    // The launcher result is the grant decision, so a denial sets the flag to false and leaves the
    // "Cho phép" button visible.
    val askNotifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        notifPermGranted.value = it
    }

    // Ask for the notification permission once on Android 13+
    LaunchedEffect(Unit) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifPermGranted.value) {
            // runCatching keeps a failed launch, for example one made while the activity cannot
            // start a request, from crashing the screen; the permission is then simply still
            // missing.
            runCatching { askNotifPerm.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
    }

    // Starts empty and is filled only by loadStores in the jwt effect at the end of this function,
    // so the picker shows nothing until that request returns.
    val stores = remember { mutableStateOf<List<StoreItem>>(emptyList()) }
    val storeId = remember { mutableStateOf(prefs.selectedStoreId) }
    // regOk, regMsg and regAt mirror the last registration outcome; kickRegister overwrites all
    // three together after each attempt.
    val regOk = remember { mutableStateOf(prefs.deviceRegOk) }
    val regMsg = remember { mutableStateOf(prefs.deviceRegMsg ?: "") }
    val regAt = remember { mutableStateOf(prefs.deviceRegAt) }
    val vip = remember { mutableStateOf(prefs.vipBackground) }
    val autoCheckUpdate = remember { mutableStateOf(prefs.autoCheckUpdate) }
    val bankApps = remember { mutableStateOf<List<SimpleAppInfo>>(emptyList()) }
    val bankAppsLoaded = remember { mutableStateOf(false) }
    // A UI-only filter that is never saved to prefs, so it returns to true each time the screen is
    // composed anew.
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
    // A counter whose only job is to be read while the channel list is built, so bumping it forces
    // that list to recompose after a channel pref changes.
    val channelsUiTick = remember { mutableStateOf(0) }
    val enableTxWithCode = remember { mutableStateOf(prefs.enableTransfersWithOrderCode) }
    val enableTxWithoutCode = remember { mutableStateOf(prefs.enableTransfersWithoutOrderCode) }
    val pushMode = remember { mutableStateOf(prefs.pushMode) }

    // Re-read permissions and settings whenever the screen resumes
    DisposableEffect(lifecycleOwner) {
        // On every ON_RESUME the flags and prefs are read again; for example, after the user
        // enables notification access in system settings and comes back, nlEnabled turns true and
        // the access prompt disappears.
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
        // Removing the observer on dispose, or when lifecycleOwner changes, keeps a stale observer
        // from writing into states of a screen that is gone.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Recent payment events observed from Room; null when the database cannot be opened
    val eventsFlow = remember {
        // Any failure while opening the database or building the query yields null instead of a
        // crash; the null is what shows the "cannot open event data" card below. At most the 50
        // passed to observeRecent are requested.
        runCatching { CfmDb.get(ctx).paymentEventDao().observeRecent(50) }.getOrNull()
    }
    // collectAsState starts from an empty list, so the events card renders at once and fills in
    // when the flow first emits.
    val eventsState = eventsFlow?.collectAsState(initial = emptyList())
    val events = eventsState?.value ?: emptyList()

    val scroll = rememberScrollState()

    LaunchedEffect(Unit) {
        // The installed-app scan runs on the IO dispatcher because reading every application label
        // can be slow. bankAppsLoaded flips only after the whole list is assigned, which removes
        // the loading text.
        scope.launch(Dispatchers.IO) {
            val pm = ctx.packageManager
            // Flag 0 asks for basic ApplicationInfo only; each entry keeps just the visible label
            // and the package name.
            bankApps.value = pm.getInstalledApplications(0).map {
                SimpleAppInfo(pm.getApplicationLabel(it).toString(), it.packageName)
            }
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

        // Shown only when the events flow could not be built; the rest of the screen still works
        // without it.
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
                // With no token the login buttons are shown; once a token exists, only the account
                // name is displayed.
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
                    // The update toggle only stores the choice; it does not call kickRegister,
                    // unlike the notification and speech toggles.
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
                // The hint appears when the caller reports that the app was not installed from the
                // Play store.
                if (!fromPlayStore) {
                    Text(
                        "Lưu ý: In-app update chỉ hoạt động khi bạn cài ứng dụng từ CH Play.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("VIP chạy nền")
                    // This switch keeps its own local state, read from prefs once at first
                    // composition, while vip is the value refreshAll reloads and the status line
                    // below reads.
                    var v by remember { mutableStateOf(prefs.vipBackground) }
                    Switch(
                        checked = v,
                        onCheckedChange = {
                            v = it
                            prefs.vipBackground = it
                            vip.value = it
                            if (it) {
                                // Turning VIP on starts the foreground service and forces a
                                // registration with force = true; turning it off only stops the
                                // service and does not re-register.
                                VipForegroundService.start(ctx)
                                kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, true)
                            } else VipForegroundService.stop(ctx)
                        },
                    )
                }
                // Three outcomes: VIP on and service running gives "Đang chạy", VIP on but service
                // not running gives "Đã bật", VIP off gives "Tắt".
                Text(
                    "Trạng thái VIP: " + if (vip.value && VipForegroundService.isRunning()) "Đang chạy" else if (vip.value) "Đã bật" else "Tắt",
                    style = MaterialTheme.typography.bodySmall,
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // The battery exemption is asked of PowerManager each time this row composes;
                    // the "Mở" button shows only while the app is not exempt.
                    Text("Tối ưu pin: " + if (isIgnoringBatteryOptimizations(ctx)) "OK" else "Chưa")
                    if (!isIgnoringBatteryOptimizations(ctx)) {
                        Button(onClick = { openIgnoreBatteryOptimizations(ctx) }) { Text("Mở") }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("POST_NOTIFICATIONS: " + if (notifPermGranted.value) "OK" else "Chưa")
                    // The request button exists only on Android 13 and later, where
                    // POST_NOTIFICATIONS is a runtime permission; on older versions
                    // hasPostNotifPerm already reports true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notifPermGranted.value) {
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
                    // Local state read once from prefs; refreshAll does not update it, so it keeps
                    // the value from the last toggle.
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
                    // The shown count is clamped to 2..4, so a stored 1 displays as 2 and a stored
                    // 6 as 4; the pref itself changes only when a button is pressed.
                    var repeat by remember { mutableStateOf(prefs.ttsRepeatCount.coerceIn(2, 4)) }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // One local helper keeps the shown count, the pref and the re-registration
                        // together for all three buttons; the button for the current count is
                        // disabled.
                        fun setRepeat(v: Int) {
                            repeat = v
                            prefs.ttsRepeatCount = v
                            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
                        }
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
                    // Both buttons open system text-to-speech screens; if a device has no matching
                    // activity, the helper shows a toast instead.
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
                // Each control writes prefs and its state, then re-registers, as the settings card does.
                val register = { kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false) }
                // Writes through the pref's property reference, then sets the state from the pref
                // getter, so the UI shows what prefs return after the write rather than the raw
                // input. Register runs after every save.
                fun <T> save(pref: KMutableProperty0<T>, state: MutableState<T>, v: T) {
                    pref.set(v)
                    state.value = pref.get()
                    register()
                }
                // The current mode's button is disabled; picking another saves it through save.
                ChoiceRow(listOf(AppPrefs.NOTIF_MODE_AUTO, AppPrefs.NOTIF_MODE_ALLOWLIST, AppPrefs.NOTIF_MODE_OPEN), notifFilterMode.value) {
                    save(prefs::notifFilterMode, notifFilterMode, it)
                }
                ToggleRow("Tự thêm app ngân hàng", autoLearnBankPkgs.value) { save(prefs::autoLearnBankPackages, autoLearnBankPkgs, it) }

                Divider()
                Text("App ngân hàng")
                // Only changes the on-screen list; it is not saved and does not re-register.
                ToggleRow("Chỉ hiện app ngân hàng", showOnlyLikelyBanks.value) { showOnlyLikelyBanks.value = it }
                OutlinedTextField(
                    value = bankSearch.value,
                    onValueChange = { bankSearch.value = it },
                    label = { Text("Tìm app") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shown until the IO scan finishes; the filtered list below is empty until then.
                if (!bankAppsLoaded.value) Text("Đang tải danh sách app…")
                // The query is trimmed and lower-cased once; an empty query matches every app,
                // because contains("") is true.
                val q = bankSearch.value.trim().lowercase()
                // An app is listed when the bank-only filter is off, or its lower-cased package is
                // already selected, or its label plus package holds a bank keyword, and its label
                // or package contains the query. For example, with the filter on and query "vcb",
                // an unselected app is listed only if a keyword hits and "vcb" appears in its
                // label or package. Keywords come from the saved prefs, not the unsaved text
                // field.
                bankApps.value.filter { a ->
                    val pkg = a.packageName.lowercase()
                    (!showOnlyLikelyBanks.value || pkg in selectedBankPkgs.value ||
                        BankMessageParser.containsAnyBankKeyword(a.label + " " + a.packageName, prefs.bankKeywords)) &&
                        (a.label.lowercase().contains(q) || pkg.contains(q))
                }.forEach { a ->
                    val pkg = a.packageName.lowercase()
                    // Packages are stored lower-cased, so the checkbox state and the add or remove
                    // below both use the lower-cased name even though the label shows the
                    // original.
                    ToggleRow(a.label + " (" + a.packageName + ")", pkg in selectedBankPkgs.value, box = true) {
                        val cur = selectedBankPkgs.value
                        // The new set is built from the current state plus or minus this package
                        // and saved through setAllowedBankPackages, which then reloads the filter
                        // states from prefs.
                        setAllowedBankPackages(
                            prefs, selectedBankPkgs, requirePlusAmount, blockPromoNotifs, promoKeywords,
                            if (it) cur + pkg else cur - pkg,
                        )
                        register()
                    }
                }

                Divider()
                // Typing changes only the state; until "Lưu" is pressed the text is not in prefs,
                // and a resume, through refreshAll, replaces unsaved text with the stored
                // keywords.
                OutlinedTextField(
                    value = bankKeywords.value,
                    onValueChange = { bankKeywords.value = it },
                    label = { Text("Từ khóa ngân hàng") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = promoKeywords.value,
                    onValueChange = { promoKeywords.value = it },
                    label = { Text("Từ khóa quảng cáo") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The keywords are saved together by this button, not on every keystroke.
                Button(onClick = {
                    prefs.bankKeywords = bankKeywords.value
                    prefs.promoKeywords = promoKeywords.value
                    register()
                }) { Text("Lưu") }

                ToggleRow("Chỉ nhận tiền vào (+)", requirePlusAmount.value) { save(prefs::requirePlusAmount, requirePlusAmount, it) }
                ToggleRow("Chặn thông báo quảng cáo", blockPromoNotifs.value) { save(prefs::blockPromoNotifs, blockPromoNotifs, it) }
                ToggleRow("Chỉ nhận kênh được phép", strictChannelWhitelist.value) { save(prefs::strictChannelWhitelist, strictChannelWhitelist, it) }
                ToggleRow("Nhận app chưa chọn kênh", strictChannelAllowUnknown.value) { save(prefs::strictChannelAllowUnknown, strictChannelAllowUnknown, it) }
                ToggleRow("Nhận chuyển khoản có mã đơn", enableTxWithCode.value) { save(prefs::enableTransfersWithOrderCode, enableTxWithCode, it) }
                ToggleRow("Nhận chuyển khoản không mã đơn", enableTxWithoutCode.value) { save(prefs::enableTransfersWithoutOrderCode, enableTxWithoutCode, it) }

                Divider()
                Text("Kênh thông báo")
                // Reading the tick recomposes the list after a change.
                channelsUiTick.value
                // Channels are listed only for selected packages, each with an allow checkbox and
                // a block checkbox; every change bumps the tick so both boxes are read again, then
                // re-registers.
                selectedBankPkgs.value.forEach { pkg ->
                    prefs.getSeenChannels(pkg).forEach { ch ->
                        Text("$pkg: $ch", style = MaterialTheme.typography.bodySmall)
                        ToggleRow("Cho phép", prefs.isChannelAllowed(pkg, ch), box = true) {
                            prefs.setChannelAllowed(pkg, ch, it)
                            channelsUiTick.value++
                            register()
                        }
                        ToggleRow("Chặn", ch in prefs.getBlockedChannels(pkg), box = true) {
                            prefs.setChannelBlocked(pkg, ch, it)
                            channelsUiTick.value++
                            register()
                        }
                    }
                }

                Divider()
                Text("Gửi lên web: " + pushMode.value)
                // Same pattern as the filter mode: the current push mode is disabled, and a pick
                // is saved and re-registers.
                ChoiceRow(listOf(AppPrefs.PUSH_MODE_ALL, AppPrefs.PUSH_MODE_ORDER_ONLY, AppPrefs.PUSH_MODE_OFF), pushMode.value) {
                    save(prefs::pushMode, pushMode, it)
                }
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Cửa hàng")
                Text("Store ID: " + storeId.value)
                // With several stores the user picks one; the new storeId starts the registration effect.
                if (stores.value.size > 1) {
                    stores.value.forEach { s ->
                        Button(
                            onClick = {
                                storeId.value = s.id
                                prefs.selectedStoreId = s.id
                            },
                            enabled = s.id != storeId.value,
                        ) { Text(s.name) }
                    }
                }
                Text("Thiết bị: " + if (regOk.value) "Đã đăng ký" else "Chưa đăng ký")
                // The message is followed by the attempt time from formatTime, which is "" when
                // regAt is 0 or less.
                if (regMsg.value.isNotBlank()) Text(regMsg.value + " " + formatTime(regAt.value))
            }
        }

        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Sự kiện gần đây")
                // The fixed height is required because this LazyColumn sits inside a vertically
                // scrolling Column; without a bounded height, Compose rejects the nested scroll
                // with an unbounded height constraint.
                LazyColumn(modifier = Modifier.height(220.dp)) {
                    items(events) { event ->
                        Text(text = event.toString(), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
        }
    }

    // Opens the database on IO first, ignoring any error, then reloads all state from prefs on the
    // main thread, so the first frame's values are replaced with freshly read ones.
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
        // Runs at start and whenever the token or store id changes; both must be set, and a store
        // id of 0 or less means no store is selected.
        if (!jwt.value.isNullOrBlank() && storeId.value > 0L) {
            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
        }
    }

    // Logged in without a selected store: load the store list in the background
    LaunchedEffect(jwt.value) {
        // Keyed on the token only, so the store list is fetched again only when the login changes.
        val token = jwt.value
        if (token.isNullOrBlank()) return@LaunchedEffect
        // Checks the saved pref, not the storeId state, so a store chosen earlier skips the
        // request altogether.
        if (prefs.selectedStoreId > 0L) return@LaunchedEffect
        scope.launch(Dispatchers.IO) {
            // loadStores returns an empty list on any failure, so a failed request leaves no
            // picker and no store choice.
            stores.value = loadStores(token)
            // Only exactly one store is applied automatically: it is saved to state and prefs and
            // registration starts. With zero or several stores the coroutine stops here.
            val only = stores.value.singleOrNull() ?: return@launch
            storeId.value = only.id
            prefs.selectedStoreId = only.id
            kickRegister(scope, ctx, prefs, regOk, regMsg, regAt, false)
        }
    }
}

// A labelled switch, or a checkbox with [box]; the whole row toggles, so it reads as one control.
@Composable
private fun ToggleRow(label: String, checked: Boolean, box: Boolean = false, onChange: (Boolean) -> Unit) {
    // toggleable on the Row makes a tap anywhere on the row flip the value and gives accessibility
    // services one node with a Checkbox or Switch role.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = if (box) Role.Checkbox else Role.Switch, onValueChange = onChange),
        horizontalArrangement = if (box) Arrangement.Start else Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // onCheckedChange = null leaves the inner control display-only, so a tap is not handled
        // twice or split between the control and the row.
        if (box) Checkbox(checked = checked, onCheckedChange = null)
        Text(label)
        if (!box) Switch(checked = checked, onCheckedChange = null)
    }
}

// A row of buttons for a choice; the current one is disabled, as "Lặp đọc" does.
@Composable
private fun ChoiceRow(options: List<String>, current: String, onPick: (String) -> Unit) {
    // Each option becomes a button that is disabled while it is the current value, so tapping the
    // active choice does nothing.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        options.forEach { m -> Button(onClick = { onPick(m) }, enabled = current != m) { Text(m) } }
    }
}

// Getter and setter helpers for the app's Compose state.
private fun readJwt(jwtDelegate: MutableState<String>) = jwtDelegate.value
/**
 * Only the write helpers are called, from refreshAll; each one sets the given state's value, which
 * recomposes whatever reads it.
 */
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

// The signed-in user's stores from the server; a failed request gives an empty list.
private fun loadStores(token: String): List<StoreItem> = runCatching {
    // Posts an empty JSON body with the token and reads the "stores" array; a response without
    // that array becomes an empty JSONArray and so an empty list.
    val arr = ApiClient().postJson("/api/cfm_stores.php", JSONObject(), token).optJSONArray("stores") ?: JSONArray()
    (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        // getLong("id") throws when an entry has no numeric id, and the outer runCatching then
        // turns the whole call into an empty list, not just that entry. Optional text fields that
        // are missing or blank become null, while a missing name stays "".
        StoreItem(
            o.getLong("id"),
            o.optString("name"),
            o.optString("bank_name").ifBlank { null },
            o.optString("account_no").ifBlank { null },
            o.optString("account_name").ifBlank { null },
            o.optString("qr_add_info").ifBlank { null },
        )
    }
}.getOrDefault(emptyList())

private fun formatTime(ts: Long): String {
    // A timestamp of 0 or below means no attempt was recorded and gives "" instead of a formatted
    // epoch time.
    if (ts <= 0) return ""
    // Hour and minute followed by day and month, with no year; for example a timestamp at 09:05 on
    // the 3rd of June formats as "09:05 03/06".
    val fmt = SimpleDateFormat("HH:mm dd/MM", Locale.getDefault())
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
    // The two permission flags come from the system, the rest from prefs; missing strings become
    // "" as in the initial state.
    nlEnabledDelegate.value = isNotificationListenerEnabled(ctx)
    notifPermGrantedDelegate.value = hasPostNotifPerm(ctx)
    // Changing jwt or storeId here restarts the registration and store effects whenever the stored
    // values differ from what the screen held.
    writeJwt(jwtDelegate, prefs.jwt ?: "")
    writeUserName(userNameDelegate, prefs.userName ?: "")
    writeStoreId(storeIdDelegate, prefs.selectedStoreId)
    writeRegOk(regOkDelegate, prefs.deviceRegOk)
    writeRegMsg(regMsgDelegate, prefs.deviceRegMsg ?: "")
    writeRegAt(regAtDelegate, prefs.deviceRegAt)
    writeVip(vipDelegate, prefs.vipBackground)
    // autoCheckUpdate and the locally held switch and repeat states are not reloaded here; they
    // keep the values set on this screen.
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
    writePushMode(pushModeDelegate, prefs.pushMode)
}

// Saves the allowed bank packages, then reloads the filter-related state from prefs.
private fun setAllowedBankPackages(
    prefs: AppPrefs,
    selectedBankPkgs: MutableState<Set<String>>,
    requirePlusAmount: MutableState<Boolean>,
    blockPromoNotifs: MutableState<Boolean>,
    promoKeywords: MutableState<String>,
    newSet: Set<String>,
) {
    // Reading the set back from prefs keeps the checkbox list in line with what was actually
    // stored.
    prefs.allowedNotifPackages = newSet
    selectedBankPkgs.value = prefs.allowedNotifPackages
    // The filter toggles and promo keywords are reloaded too, so any pref values that move along
    // with the package set show at once; this also replaces unsaved promo keyword text.
    requirePlusAmount.value = prefs.requirePlusAmount
    blockPromoNotifs.value = prefs.blockPromoNotifs
    promoKeywords.value = prefs.promoKeywords
}

// ============================================================================
// Resume observer
// ============================================================================
private fun DisposableEffectScope.lifecycleObserverEffect(
    lifecycleOwner: LifecycleOwner,
    nlEnabled: MutableState<Boolean>,
    ctx: Context,
    notifPermGranted: MutableState<Boolean>,
    prefs: AppPrefs,
    jwt: MutableState<String>,
    userName: MutableState<String>,
    storeId: MutableState<Long>,
    regOk: MutableState<Boolean>,
    regMsg: MutableState<String>,
    regAt: MutableState<Long>,
    vip: MutableState<Boolean>,
    selectedBankPkgs: MutableState<Set<String>>,
    notifFilterMode: MutableState<String>,
    autoLearnBankPkgs: MutableState<Boolean>,
    bankKeywords: MutableState<String>,
    requirePlusAmount: MutableState<Boolean>,
    blockPromoNotifs: MutableState<Boolean>,
    promoKeywords: MutableState<String>,
    strictChannelWhitelist: MutableState<Boolean>,
    strictChannelAllowUnknown: MutableState<Boolean>,
    enableTxWithCode: MutableState<Boolean>,
    enableTxWithoutCode: MutableState<Boolean>,
    pushMode: MutableState<String>,
): DisposableEffectResult = run {
    // Same resume handling as the observer inside AppScreen: on each ON_RESUME every passed state
    // is reloaded through refreshAll.
    val obs = LifecycleEventObserver { _, ev ->
        if (ev == Lifecycle.Event.ON_RESUME) {
            refreshAll(nlEnabled,ctx,notifPermGranted,prefs,jwt,userName,storeId,regOk,regMsg,regAt,vip,selectedBankPkgs,notifFilterMode,autoLearnBankPkgs,bankKeywords,requirePlusAmount,blockPromoNotifs,promoKeywords,strictChannelWhitelist,strictChannelAllowUnknown,enableTxWithCode,enableTxWithoutCode,pushMode)
        }
    }
    lifecycleOwner.lifecycle.addObserver(obs)
    // The returned onDispose result removes the observer when the effect leaves composition or
    // restarts.
    onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// ============================================================================
// Helpers
// ============================================================================
private fun isIgnoringBatteryOptimizations(ctx: Context): Boolean {
    // Any exception from the query counts as not exempt, so the screen then offers the "Mở"
    // button.
    val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
    return try { pm.isIgnoringBatteryOptimizations(ctx.packageName) } catch (_: Throwable) { false }
}

private fun openIgnoreBatteryOptimizations(ctx: Context) {
    try {
        // The package: URI names this app in the system exemption request; FLAG_ACTIVITY_NEW_TASK
        // lets the activity start from a context that is not an activity.
        val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
            data = Uri.parse("package:${ctx.packageName}")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        // A missing activity or a refused request ends in this toast instead of a crash.
        Toast.makeText(ctx, "Không mở được bỏ tối ưu pin", Toast.LENGTH_SHORT).show()
    }
}

private fun openInstallTtsData(ctx: Context) {
    try {
        // Asks the text-to-speech engine to install voice data; the NEW_TASK flag is there for the
        // same reason as above.
        val i = Intent("android.speech.tts.engine.INSTALL_TTS_DATA").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Không mở được cài giọng đọc", Toast.LENGTH_SHORT).show()
    }
}

private fun openTtsSettings(ctx: Context) {
    try {
        // Opens the system text-to-speech settings screen, with a toast when the device has no
        // matching activity.
        val i = Intent("com.android.settings.TTS_SETTINGS").apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
        ctx.startActivity(i)
    } catch (_: Throwable) {
        Toast.makeText(ctx, "Không mở được cài đặt TTS", Toast.LENGTH_SHORT).show()
    }
}

// Registers the device off the main thread, then publishes the result on the main thread.
fun kickRegister(scope: CoroutineScope,
    ctx: Context,
    prefs: AppPrefs,
    regOk: MutableState<Boolean>,
    regMsg: MutableState<String>,
    regAt: MutableState<Long>,
    force: Boolean = false,
    toast: Boolean = false,
) {
    // The registration call runs on IO; its result is then applied to the three states on the main
    // dispatcher, because Toast needs the main thread.
    scope.launch(Dispatchers.IO) {
        // force is passed through unchanged: the VIP switch passes true, every other caller false.
        val (ok, msg) = DeviceRegistrar.registerIfNeeded(ctx, force = force)
        withContext(Dispatchers.Main) {
            regOk.value = ok
            regMsg.value = msg
            // The time stored is when the result arrived, not when the request started; it is what
            // formatTime shows next to the message.
            regAt.value = System.currentTimeMillis()
            // A toast is shown only when a caller passes toast = true; every call in this document
            // leaves it false.
            if (toast) Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

private fun isNotificationListenerEnabled(ctx: Context): Boolean {
    val pkg = ctx.packageName
    // The library's list of enabled listener packages is checked first; a match on this package
    // answers true right away.
    val pkgs = NotificationManagerCompat.getEnabledListenerPackages(ctx)
    if (pkgs.contains(pkg)) return true
    return try {
        // Fallback: the secure setting holds the enabled listener components as one string. A
        // missing value counts as disabled, and the check is a substring match on this package
        // name; any exception also gives false.
        val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: return false
        flat.contains(pkg)
    } catch (_: Throwable) { false }
}

private fun hasPostNotifPerm(ctx: Context): Boolean {
    // Below Android 13 notifications need no runtime permission, so the check always reports it as
    // granted there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
}
