package com.welvilia.torrezo

import android.Manifest
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.service.quicksettings.TileService
import com.torrezo.lama_core.CrashPrints
import com.welvilia.torrezo.billing.PlayCountry
import com.welvilia.torrezo.billing.PlaySigning
import com.welvilia.torrezo.metrica.AppMetricaDeviceId
import com.welvilia.torrezo.push.PushChannels
import com.welvilia.torrezo.push.PushEvents
import com.welvilia.torrezo.push.PushFirebase
import com.welvilia.torrezo.push.PushOptions
import com.welvilia.torrezo.push.PushPayload
import com.welvilia.torrezo.review.PlayReview
import com.welvilia.torrezo.review.ReviewChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterShellArgs
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone

class MainActivity : FlutterActivity() {

    // The reminder a notification tap asked to open, handed to the Dart
    // side once and then cleared.
    private var pendingReminderTap: Int? = null

    // True for a launch that is neither a restored state nor a launch from
    // recents; only such a launch replays the intent it was started with.
    private var launchedFresh = true

    // True when a fresh launch came with the renewal action. Consumed once
    // by the Dart side.
    private var pendingLaunchOpen = false

    // Same, for the quick-settings tile toggle action.
    private var pendingLaunchToggle = false
    private var quickTile: MethodChannel? = null

    // A push tapped to launch the app, held until the Dart side takes it.
    private var pendingPushOpened: Map<String, Any?>? = null

    // Push taps while the app runs: delivered on the stream when it has a
    // listener, otherwise staged in pendingPushOpened.
    private var pushEvents: PushEvents? = null
    private var reminders: MethodChannel? = null

    // Pending result of an in-flight POST_NOTIFICATIONS request. A second
    // request while one is open resolves the first as refused.
    private var permissionResult: MethodChannel.Result? = null

    // Forces the Skia backend on devices RenderBackend.prefersSkia() matches;
    // all others keep the default Impeller backend.
    override fun getFlutterShellArgs(): FlutterShellArgs {
        val args = super.getFlutterShellArgs()
        // Only matching devices get Skia. All others keep Flutter's default renderer.
        if (RenderBackend.prefersSkia(Build.VERSION.SDK_INT, Build.HARDWARE, Build.BOARD)) {
            args.add("--enable-impeller=false")
        }
        return args
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, DEVICE_ID_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "androidId" -> result.success(androidId())
                    "deviceModel" -> result.success(deviceModel())
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, DEVICE_ENV_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "appVersion" -> result.success(appVersion())
                    "appVersionCode" -> result.success(appVersionCode())
                    "osVersion" -> result.success(Build.VERSION.RELEASE)
                    "networkType" -> result.success(networkType())
                    "networkId" -> result.success(networkId())
                    "installedAt" -> result.success(installedPackage()?.firstInstallTime)
                    "appPackage" -> result.success(packageName)
                    "memoryClass" -> result.success(memoryClass())
                    "testLab" -> result.success(isTestLabDevice())
                    "activeVpn" -> result.success(activeVpn())
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, PROCESS_EXITS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "recent" -> {
                        // Off the UI thread.
                        Thread({
                            // Runs on a worker thread. The result is posted back with
                            // runOnUiThread because channel replies must be made on the main
                            // thread.
                            // 0 stands in when the package read fails.
                            val since = installedPackage()?.lastUpdateTime ?: 0L
                            val exits = try {
                                recentProcessExits()
                            } catch (t: Throwable) {
                                // A failure still answers, with an empty exit list, so the Dart
                                // call never hangs.
                                emptyList()
                            }
                            val report = mapOf("updatedAt" to since, "exits" to exits)
                            runOnUiThread { result.success(report) }
                        }, "process-exits").start()
                    }
                    "forget" -> {
                        // Filesystem work: off the UI thread like the query it
                        // mirrors. Only string ids are passed on.
                        val ids = (call.arguments as? List<*>)
                            ?.filterIsInstance<String>().orEmpty()
                        Thread({
                            try {
                                // Errors are swallowed so the reply below is always sent.
                                CrashPrints.forget(this, ids)
                            } catch (t: Throwable) {
                            }
                            runOnUiThread { result.success(null) }
                        }, "process-exits-forget").start()
                    }
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, INSTALL_SOURCE_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "read" -> InstallSource.read(
                        context = this,
                        installedAt = { installedPackage()?.firstInstallTime },
                        result = result::success,
                    )
                    "appmetricaDeviceId" -> AppMetricaDeviceId.read(
                        context = this,
                        reply = result::success,
                    )
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, PLAY_BILLING_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "playSigned" -> result.success(PlaySigning.isPlaySigned(this))
                    "installer" -> result.success(InstallSource.sourceOf(this).installer)
                    "country" -> PlayCountry.read(
                        context = this,
                        installer = InstallSource.sourceOf(this).installer,
                        playSigned = PlaySigning.isPlaySigned(this),
                        timeoutMs = PlayCountry.timeoutOf(call.argument<Any>("timeoutMs")),
                        reply = result::success,
                    )
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, VPN_SETTINGS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "open" -> result.success(openVpnSettings())
                    else -> result.notImplemented()
                }
            }
        MethodChannel(messenger, REVIEW_CHANNEL)
            .setMethodCallHandler(
                ReviewChannel(
                    installer = { InstallSource.sourceOf(this).installer },
                    requestFlow = { done -> PlayReview.request(this, done) },
                    openStore = { PlayReview.openStorePage(this) },
                )
            )
        // An event stream, not a method channel: it carries events the device
        // originates.
        val pushStream = PushEvents(applicationContext)
        EventChannel(messenger, PUSH_EVENTS_CHANNEL)
            .setStreamHandler(pushStream)
        pushEvents = pushStream

        // A fresh launch's push is staged for takeInitialOpened; a re-entry
        // does not replay its old intent.
        pendingPushOpened = if (launchedFresh) pushOpened(intent) else null
        MethodChannel(messenger, PUSH_CHANNEL)
            .setMethodCallHandler { call, result ->
                when (call.method) {
                    "initialize" -> {
                        val options = PushOptions.select(
                            arguments = call.arguments as? Map<*, *>,
                            packageName = packageName,
                        )
                        result.success(
                            // Without usable options push stays off.
                            options?.let { PushFirebase.configure(this, it) } ?: false
                        )
                    }
                    "token" -> PushFirebase.token(this, result::success)
                    "takeInitialOpened" -> {
                        // Take-once: the second call answers null, so one tap is never handled
                        // twice.
                        result.success(pendingPushOpened)
                        pendingPushOpened = null
                    }
                    "openNotificationSettings" ->
                        result.success(openNotificationSettings())
                    "permissionBlocked" ->
                        result.success(notificationPermissionBlocked())
                    "channelBlocked" ->
                        result.success(PushChannels.blocked(this, call.arguments as? String))
                    "ensureChannels" -> {
                        PushChannels.ensure(
                            context = this,
                            channels = call.arguments<List<Map<String, Any?>>>().orEmpty(),
                        )
                        result.success(null)
                    }
                    "forget" -> {
                        PushFirebase.forget(this)
                        result.success(null)
                    }
                    "timeZone" -> result.success(TimeZone.getDefault().id)
                    else -> result.notImplemented()
                }
            }
        // Like the renewal and push flags, this is taken only from a fresh launch intent.
        pendingLaunchToggle = launchedFresh && intent?.action == ACTION_TOGGLE_VPN
        quickTile = MethodChannel(messenger, QUICK_TILE_CHANNEL)
            .also { channel ->
                channel.setMethodCallHandler { call, result ->
                    when (call.method) {
                        "syncState" -> {
                            // The Dart side reports the state; the tile is
                            // asked to refresh.
                            VpnTileState.active = call.argument<Boolean>("active") ?: false
                            // Asks the system to bind the tile so that it rereads
                            // VpnTileState.active. The state must be set first.
                            TileService.requestListeningState(
                                this,
                                ComponentName(this, LamaTileService::class.java),
                            )
                            result.success(null)
                        }
                        "consumeLaunchToggle" -> {
                            result.success(pendingLaunchToggle)
                            pendingLaunchToggle = false
                        }
                        else -> result.notImplemented()
                    }
                }
            }

        // A fresh launch with the renewal action opens renewal once; the flag
        // is consumed on read.
        pendingLaunchOpen = launchedFresh &&
            intent?.action == "com.welvilia.torrezo.OPEN_RENEWAL"
        if (pendingLaunchOpen) {
            // The reminder id is read only together with the renewal action. A fresh launch
            // without that action leaves pendingReminderTap unset.
            pendingReminderTap = reminderTapOf(intent)
        }
        reminders = MethodChannel(messenger, REMINDERS_CHANNEL)
            .also { channel ->
                channel.setMethodCallHandler { call, result ->
                    onReminderCall(call, result)
                }
            }
    }

    private fun onReminderCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "replace" -> {
                // Dart ints arrive as Integer or Long depending on size, so both are read through
                // Number.
                val term = call.argument<Number>("term")?.toLong()
                val rows = call.argument<List<Map<*, *>>>("reminders")
                // The call fails as a whole only when term or the list itself is absent. An empty
                // list is accepted.
                if (term == null || rows == null) {
                    result.error("bad_args", "term and reminders are required", null)
                    return
                }
                // A row missing any field, or with a wrong type, is dropped on its own. The rest
                // are still passed to replace.
                val parsed = rows.mapNotNull { row ->
                    ExpiryReminders.Reminder(
                        id = (row["id"] as? Number)?.toInt() ?: return@mapNotNull null,
                        at = (row["at"] as? Number)?.toLong() ?: return@mapNotNull null,
                        title = row["title"] as? String ?: return@mapNotNull null,
                        body = row["body"] as? String ?: return@mapNotNull null,
                    )
                }
                ExpiryReminders.replace(this, term, parsed)
                result.success(null)
            }
            "cancelAll" -> {
                ExpiryReminders.cancelAll(this)
                result.success(null)
            }
            "allowed" -> result.success(ExpiryReminders.notificationsAllowed(this))
            "consumeLaunchOpen" -> {
                result.success(pendingLaunchOpen)
                pendingLaunchOpen = false
            }
            "takeTapped" -> {
                result.success(pendingReminderTap)
                pendingReminderTap = null
            }
            "takeShown" -> result.success(ExpiryReminders.takeShown(this))
            "requestPermission" -> requestNotificationPermission(result)
            else -> result.notImplemented()
        }
    }

    // Ask the platform for the runtime grant and hand the answer to `result`.
    // Below API 33, or when already allowed, the current state is answered.
    private fun requestNotificationPermission(result: MethodChannel.Result) {
        // On API 33 and above, when already allowed, this skips the dialog and answers true at
        // once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ExpiryReminders.notificationsAllowed(this)) {
            result.success(ExpiryReminders.notificationsAllowed(this))
            return
        }
        // One outstanding question only: a stale pending call resolves as
        // refused before the new request replaces it.
        permissionResult?.success(false)
        permissionResult = result
        // Recorded before asking because shouldShowRequestPermissionRationale is false both before
        // the first request and after a permanent denial. Only this flag tells those two cases
        // apart in notificationPermissionBlocked.
        getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE)
            .edit().putBoolean(KEY_NOTIFICATIONS_ASKED, true).apply()
        requestPermissions(
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            NOTIFICATION_PERMISSION_REQUEST,
        )
    }

    // True when notifications are off and the system will not show the
    // dialog again: always below API 33, and on API 33+ once asked with no
    // rationale to show.
    private fun notificationPermissionBlocked(): Boolean {
        if (ExpiryReminders.notificationsAllowed(this)) return false
        // Below API 33 there is no runtime prompt, so notifications that are off can only be
        // turned on in settings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        val asked = getSharedPreferences(PERMISSION_PREFS, MODE_PRIVATE)
            .getBoolean(KEY_NOTIFICATIONS_ASKED, false)
        // An example: asked once and denied with "don't ask again" gives asked=true and no
        // rationale, so the result is true.
        return asked && !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != NOTIFICATION_PERMISSION_REQUEST) return
        // An interrupted request can deliver empty grantResults. firstOrNull then yields null,
        // which is not GRANTED, so it answers false.
        permissionResult?.success(grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED)
        // Cleared so a later unrelated result, or a stale-request resolution, cannot answer the
        // same call twice.
        permissionResult = null
    }

    // An intent delivered to the running activity acts right away.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see this intent and not the one the activity was
        // created with.
        setIntent(intent)
        when (intent.action) {
            "com.welvilia.torrezo.OPEN_RENEWAL" -> {
                pendingReminderTap = reminderTapOf(intent)
                reminders?.invokeMethod("opened", null)
            }
            ACTION_TOGGLE_VPN -> quickTile?.invokeMethod("toggle", null)
        }
        // Checked for every new intent whatever its action, so a push tap can arrive alongside the
        // actions above.
        pushOpened(intent)?.let { payload ->
            // Delivered on the stream when it has a listener, staged otherwise.
            if (pushEvents?.deliver(payload) != true) {
                // Only one staged push is kept, so a newer undelivered tap replaces an older one.
                pendingPushOpened = payload
            }
        }
    }

    override fun onResume() {
        super.onResume()
        pushEvents?.flushRefresh()
    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // The stream listener is detached before the engine is torn down, so no event is sent to a
        // dead engine.
        pushEvents?.onCancel(null)
        super.cleanUpFlutterEngine(flutterEngine)
    }

    // The FCM data of a notification tap carried by the intent, or null when
    // the intent is not one.
    private fun pushOpened(intent: Intent?): Map<String, Any?>? {
        val extras = intent?.extras ?: return null
        // Extras without the FCM message id are not a notification tap, even if they carry data
        // keys.
        if (!extras.containsKey(FCM_MESSAGE_ID)) return null
        // Only the keys in PushPayload.DATA_KEYS are copied. A key the message lacks maps to null
        // rather than being left out.
        val data = PushPayload.DATA_KEYS.associateWith { key -> extras.getString(key) }
        return PushPayload.opened(data)
    }

    // The tapped reminder's id, or null when the intent carries none.
    private fun reminderTapOf(intent: Intent?): Int? {
        // 0 is the "absent" default, so a reminder with id 0 can never be reported as tapped.
        val id = intent?.getIntExtra("reminder_id", 0) ?: 0
        return if (id == 0) null else id
    }

    // Try ACTION_VPN_SETTINGS first; if absent, fall back to ACTION_WIRELESS_SETTINGS.
    private fun openVpnSettings(): Boolean {
        // The order matters: a device without a VPN settings screen still lands in wireless
        // settings. False only when neither screen resolves.
        for (action in arrayOf(Settings.ACTION_VPN_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS)) {
            try {
                startActivity(Intent(action))
                return true
            } catch (e: ActivityNotFoundException) {
                // try next
            }
        }
        return false
    }

    // API 26+ → ACTION_APP_NOTIFICATION_SETTINGS with EXTRA_APP_PACKAGE.
    // Older → ACTION_APPLICATION_DETAILS_SETTINGS with package URI.
    private fun openNotificationSettings(): Boolean {
        // API 26 added a per-app notification screen. Older releases open the app details page
        // instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            @Suppress("InlinedApi")
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        } else {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.fromParts("package", packageName, null))
        }
        return try {
            startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }

    private fun androidId(): String? =
        Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

    // Compose Build.MANUFACTURER + MODEL, avoiding doubled vendor name.
    private fun deviceModel(): String {
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
        val model = Build.MODEL.orEmpty().trim()
        val joined = if (model.isEmpty()) {
            manufacturer
        } else if (manufacturer.isEmpty()) {
            model
        } else if (model.lowercase().startsWith(manufacturer.lowercase())) {
            model
        } else {
            "$manufacturer $model"
        }
        // Only the first character is uppercased. An example: "acme X1" becomes "Acme X1".
        return joined.replaceFirstChar { it.uppercaseChar() }
    }

    // The build's user-visible version and its version code, null when the
    // package read fails.
    private fun appVersion(): String? = installedPackage()?.versionName

    /**
     * longVersionCode exists from API 28. Older releases only have the int versionCode.
     */
    private fun appVersionCode(): Long? = installedPackage()?.let { info ->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    // The app's own PackageInfo, or null when the package read fails.
    private fun installedPackage(): PackageInfo? = try {
        // The PackageInfoFlags overload exists only from API 33. Older releases use the int-flags
        // form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.getPackageInfo(packageName, 0)
        }
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }

    // The process exits the system reports, followed by the crashes kept by
    // CrashPrints that are still pending.
    private fun recentProcessExits(): List<Map<String, Any?>> {
        // A failed read of one source loses that source alone.
        val unreported = try {
            CrashPrints.pending(this).map { crash ->
                val record = crash.record
                buildMap<String, Any?> {
                    put("id", crash.id)
                    put("kind", record.kind)
                    put("at", record.at)
                    put("process", record.process)
                    record.print?.let { put("print", it) }
                    if (record.frames.isNotEmpty()) put("frames", record.frames)
                }
            }
        } catch (t: Throwable) {
            emptyList()
        }
        val systemExits = try {
            systemProcessExits()
        } catch (t: Throwable) {
            emptyList()
        }
        // System-reported exits come first, followed by the CrashPrints entries still pending.
        return systemExits + unreported
    }

    // Exits reported by the system (API 30+); a failed query yields an
    // empty list.
    private fun systemProcessExits(): List<Map<String, Any?>> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return emptyList()
        // Without the service there is nothing to report, and this is not treated as an error.
        val activityManager = getSystemService(ActivityManager::class.java) ?: return emptyList()
        val historical = try {
            // pid 0 and maxNum 0 ask for all recorded exits of this package, not just one.
            activityManager.getHistoricalProcessExitReasons(packageName, 0, 0)
        } catch (e: RuntimeException) {
            return emptyList()
        }
        // Traces are read only for exits newer than this.
        val printCutoff = System.currentTimeMillis() - PRINT_WINDOW_MS
        // Whether the app is exempt from battery optimizations; a failed read
        // omits the field.
        val unrestricted = try {
            getSystemService(PowerManager::class.java)
                ?.isIgnoringBatteryOptimizations(packageName)
        } catch (e: RuntimeException) {
            null
        }
        return historical.mapNotNull { info ->
            // Exits of a reason without a known kind are skipped.
            val kind = ProcessExitKinds.kindOf(info.reason) ?: return@mapNotNull null
            buildMap<String, Any?> {
                put("kind", kind)
                put("at", info.timestamp)
                // Importance at or above foreground service.
                put("foreground", info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE)
                put("importance", info.importance)
                put("status", info.status)
                put("pssKb", info.pss)
                put("rssKb", info.rss)
                ExitCauses.of(info.reason, info.status, info.description)
                    ?.let { put("cause", it) }
                unrestricted?.let { put("batteryUnrestricted", it) }
                CrashPrints.processOf(info.processName)?.let { put("process", it) }
                // A trace is read only for kinds in WITH_PRINT and only inside the window, keeping
                // the number of reads small.
                if (kind in ProcessExitKinds.WITH_PRINT && info.timestamp >= printCutoff) {
                    CrashPrints.ofExit(this@MainActivity, info)?.let { put("print", it) }
                }
            }
        }
    }

    private fun memoryClass(): Map<String, Any?>? = try {
        val manager = getSystemService(ActivityManager::class.java)
        if (manager == null) {
            null
        } else {
            val info = ActivityManager.MemoryInfo()
            manager.getMemoryInfo(info)
            MemoryClass.answer(info.totalMem, manager.isLowRamDevice)
        }
    } catch (e: RuntimeException) {
        null
    }

    // The Firebase Test Lab flag; a failed read counts as not Test Lab.
    private fun isTestLabDevice(): Boolean = try {
        // Any value other than the exact string "true", including null, counts as false.
        Settings.System.getString(contentResolver, TEST_LAB_SETTING) == "true"
    } catch (e: RuntimeException) {
        false
    }

    // The active network's transport: wifi, cellular, ethernet, none or unknown.
    private fun networkType(): String {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return UNKNOWN
        // Both a missing network and missing capabilities count as no connectivity, not as
        // unknown.
        val network = cm.activeNetwork ?: return "none"
        val caps = cm.getNetworkCapabilities(network) ?: return "none"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> UNKNOWN
        }
    }

    // Identity of the current network, or null when there is none. Outside a
    // VPN it is the active network's handle.
    private fun networkId(): String? {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        val caps = cm.getNetworkCapabilities(network) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            return network.networkHandle.toString()
        }
        // Under a VPN: the sorted handles of all non-VPN networks with
        // internet capability.
        val underlying = cm.allNetworks
            .filter { candidate ->
                val c = cm.getNetworkCapabilities(candidate)
                // VPN networks are excluded so that the id names the underlying networks and not
                // the tunnel.
                c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    !c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
            .map { it.networkHandle }
            .sorted()
            .joinToString(",")
        // Null when no underlying internet network is found under the VPN.
        return underlying.ifEmpty { null }
    }

    // Whether a VPN carries the active network and whose it is: "own",
    // "foreign", "unknownOwner" below API 30, or "none". Null when the
    // connectivity service cannot be read.
    private fun activeVpn(): String? = try {
        val cm = getSystemService(ConnectivityManager::class.java)
        if (cm == null) {
            null
        } else {
            val caps = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
            // No active network, or one without the VPN transport, both answer "none".
            if (caps == null || !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                "none"
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // ownerUid exists only from API 30. Matching this process's uid marks the app's
                // own tunnel.
                if (caps.ownerUid == Process.myUid()) "own" else "foreign"
            } else {
                "unknownOwner"
            }
        }
    } catch (e: RuntimeException) {
        null
    }

    // A restored state or a launch from recents is a re-entry, not a fresh
    // launch.
    override fun onCreate(savedInstanceState: Bundle?) {
        // This must run before super.onCreate, because FlutterActivity configures the engine
        // inside it and configureFlutterEngine already reads launchedFresh. The infix `and` binds
        // tighter than `!=`, so this tests the masked flag bits.
        val fromHistory =
            (intent?.flags ?: 0) and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        // Either a saved state or the from-history flag marks a re-entry. On a re-entry the launch
        // intent is stale and must not replay a push or the renewal action.
        launchedFresh = savedInstanceState == null && !fromHistory
        super.onCreate(savedInstanceState)
    }

    companion object {
        private const val DEVICE_ID_CHANNEL = "torrezo/device_id"
        private const val DEVICE_ENV_CHANNEL = "torrezo/device_env"
        private const val PROCESS_EXITS_CHANNEL = "torrezo/process_exits"
        private const val TEST_LAB_SETTING = "firebase.test.lab"
        private const val INSTALL_SOURCE_CHANNEL = "torrezo/install_source"
        private const val PLAY_BILLING_CHANNEL = "torrezo/play_billing"
        private const val VPN_SETTINGS_CHANNEL = "torrezo/vpn_settings"
        private const val REVIEW_CHANNEL = "torrezo/review"
        private const val PUSH_CHANNEL = "torrezo/push"
        private const val PUSH_EVENTS_CHANNEL = "torrezo/push/events"
        private const val REMINDERS_CHANNEL = "torrezo/expiry_reminders"
        /**
         * This request code only needs to match the check in onRequestPermissionsResult.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST = 7301
        private const val PERMISSION_PREFS = "notification_permission"
        private const val KEY_NOTIFICATIONS_ASKED = "asked"
        private const val QUICK_TILE_CHANNEL = "torrezo/quick_tile"
        const val ACTION_TOGGLE_VPN = "com.welvilia.torrezo.TOGGLE_VPN"

        // The extra that marks an intent as an FCM notification tap.
        private const val FCM_MESSAGE_ID = "google.message_id"

        // Traces of exits older than a day are not read.
        private const val PRINT_WINDOW_MS = 24L * 60 * 60 * 1000
        private const val UNKNOWN = "unknown"
    }
}
