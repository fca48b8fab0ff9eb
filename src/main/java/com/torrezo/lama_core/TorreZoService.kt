/*
 * Runs a VPN session from start commands to teardown. A start prepares the config on a helper
 * thread, then on the main thread establishes the tun, opens the reconnect thread, network monitor
 * and stats timer, and starts Xray plus the hev worker (bringUpCore). Failures and silent paths go
 * to scheduleReconnect on the reconnect thread, which stops the core and lets RetrySchedule pick
 * an end, a wait for network or a delayed retryReconnect. The volatile flags stopping, terminal
 * and coreUp are shared across the main, reconnect, timer and probe threads. The counters startGen
 * and pathCheckGen let late async results see that they are stale and drop out. Every status
 * change goes through report(), which posts it and records phase changes in the summary and start
 * logs.
 */
package com.torrezo.lama_core

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.PowerManager
import android.os.SystemClock
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import libcore.Libcore
import libcore.Protector
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// VPN session service: owns the tun, the Xray core plus the hev tunnel, the
// foreground notification and the reconnect loop driven by RetrySchedule.
class TorreZoService : VpnService(), Protector {
    companion object {
        const val ACTION_CONNECT = "com.torrezo.lama_core.CONNECT"
        const val ACTION_DISCONNECT = "com.torrezo.lama_core.DISCONNECT"
        const val ACTION_EXPIRY_ALARM = "com.torrezo.lama_core.EXPIRY_ALARM"
        /**
         * A worker that signalled readiness must still be alive this long before onCoreConfirmed
         * runs (see confirmWhenSettled).
         */
        const val CONNECTED_GUARD_MS = 400L
        /**
         * Longest time the expiry alarm broadcast is kept open through goAsync before
         * expiryHoldTimeout releases it.
         */
        const val EXPIRY_HOLD_MS = 15000L
        /**
         * Intent extras read by onStartCommand. The session id counts only when positive, and the
         * deadline only when the extra is present.
         */
        const val EXTRA_CONFIG = "config"
        const val EXTRA_DEADLINE = "deadline"
        const val EXTRA_REASON = "reason"
        const val EXTRA_SESSION = "session"
        /**
         * Shared by the tun Builder and the hev yaml, so both sides of the tunnel use one packet
         * size.
         */
        const val MTU = 1500
        /**
         * Default stats tag, and the tag OutboundTags.of uses to split outbounds that go through
         * the server from local ones.
         */
        const val OUTBOUND_TAG = "proxy"
        const val PATH_MOVED = "network changed"
        /**
         * An Int timeout handed to every Libcore probe: probeTraffic, probeServerBody and
         * probeServerTraffic.
         */
        const val PATH_PROBE_TIMEOUT_MS = 10000
        /**
         * How long each round of checkPathTraffic waits for counted downlink before it falls back
         * to an active probe.
         */
        const val PATH_STATS_WAIT_MS = 2000L
        const val PATH_WAITING = "waiting for network"
        const val REASON_EXPIRED = "expired"
        /**
         * Fallback tag for the local SOCKS inbound, used when the config names none.
         */
        const val SOCKS_TAG = "socks"
        /**
         * Period of the stats timer, and also the offset checkPathTraffic adds so that only
         * traffic counted after the next tick counts for the new path.
         */
        const val STATS_TICK_MS = 1000L
    }

    /**
     * Outcome strings passed to report(); they reach SessionFacts and the session summary, so
     * renaming one changes what listeners receive.
     */
    private object Outcome {
        const val CONFIG_INVALID = "configInvalid"
        const val EXPIRED = "expired"
        const val EXPIRY_UNPROVEN = "expiryUnproven"
        const val NO_KEY = "noKey"
        const val REVOKED = "revoked"
        const val USER_DISCONNECTED = "userDisconnected"
    }

    /**
     * Phase strings; report() compares them with reportedPhase to detect transitions, and several
     * watchdogs use CONNECTED or RETRYING as a gate.
     */
    private object Phase {
        const val CONNECTED = "connected"
        const val CONNECTING = "connecting"
        const val DISCONNECTED = "disconnected"
        const val RESOLVING = "resolving"
        const val RETRYING = "retrying"
        const val TERMINAL_ERROR = "terminalError"
        const val VERIFYING = "verifying"
        const val WAITING_NETWORK = "waitingNetwork"
    }

    /**
     * Non-null from establish() until teardownSession closes it. startVpn tears the old session
     * down first whenever this is still set.
     */
    @Volatile private var tun: ParcelFileDescriptor? = null
    /**
     * The prepared config the core runs. The reconnect thread may replace it in reresolveServers,
     * and bringUpCore reads it on each start.
     */
    @Volatile private var config: String? = null
    // True while the VPN session should be running.
    @Volatile private var desired: Boolean = false
    // Session id from the latest start.
    @Volatile private var session: Long = 0
    // Bumped on every start; a preparation from an older start stays silent.
    private var startGen = 0
    /**
     * True from the first start until a stop or a terminal error, including while the core is
     * still coming up. startVpn clears stopping and terminal again for each new start.
     */
    private val sessionLive get() = startGen > 0 && !stopping && !terminal

    // Set once the session was connected — later checks report "reconnecting".
    @Volatile private var connectedOnce = false
    /**
     * Set once the monitor reported any path. pathKnown with a null pathNetwork means the network
     * is known to be gone, which differs from not yet known.
     */
    @Volatile private var pathKnown = false
    /**
     * While true, the connected state is withheld until traffic is seen on the current path.
     * releasePath and teardown clear it.
     */
    @Volatile private var pathHeld = false
    @Volatile private var pathNetwork: Network? = null
    /**
     * Bumped for each new path check and on teardown. Path threads, silence checks and posted
     * runnables compare their captured value and give up when it moved on.
     */
    @Volatile private var pathCheckGen = 0
    /**
     * Kind of the last settled transport, passed as the previous kind to retry.networkChanged.
     */
    private var settledKind: String? = null
    // Config before server names were resolved; reconnects re-resolve from it.
    @Volatile private var unresolvedConfig: String? = null
    @Volatile private var stopping = false
    // Session settled (permanent error); async chains must not reconnect.
    @Volatile private var terminal = false
    // Set once hev exits on its own — stopCore must not request a second quit.
    @Volatile private var hevExited = false
    // Set in stopCore() before quit() — that exit is expected.
    @Volatile private var quitRequested = false
    // Error kind from the last failed start — feeds the retry rule.
    private var lastFailKind: String? = null
    /**
     * Passed to the geo fallback as the failure text, and shown as the message of a terminal
     * report.
     */
    private var lastFailMsg: String? = null
    // The last failure happened in bringUpCore — judgeCoreStart decides first.
    @Volatile private var lastFailWasCoreStart = false
    /**
     * Geo asset directory currently set in Libcore. dropRefusedGeoPair replaces it with the
     * embedded pair, or with null when that copy fails.
     */
    @Volatile private var geoDir: String? = null
    /**
     * The config exactly as handed over, before preparation. rememberSession saves this one, not
     * the resolved form.
     */
    private var sessionConfig: String? = null
    /**
     * Guards rememberSession to one save per start; startVpn clears it.
     */
    private var sessionSaved = false
    /**
     * Elapsed time of the latest start, given to the expiry decision as session age.
     */
    @Volatile private var sessionSinceMs = 0L
    /**
     * Set by report() on entering CONNECTED and cleared on any other phase.
     */
    @Volatile private var connectedSinceMs: Long? = null
    /**
     * Counts core starts. onPathSettled compares it to skip a posted reconnect when another start
     * happened in between.
     */
    @Volatile private var coreStarts = 0
    /**
     * Set only in onCoreConfirmed and cleared first thing in stopCore. The path, silence and hold
     * checks all require it.
     */
    @Volatile private var coreUp = false
    /**
     * First confirmation time in a session. stopCore leaves it as is; only startVpn clears it.
     */
    @Volatile private var coreUpSinceMs: Long? = null
    /**
     * Pending guard runnable on the main handler. It is replaced on each confirm request and
     * removed before a new worker starts or at teardown.
     */
    @Volatile private var connectedGuard: Runnable? = null
    /**
     * True while an expiry probe thread runs. checkExpiry returns early meanwhile, and the alarm
     * receiver keeps its hold open.
     */
    @Volatile private var expiryProbing = false
    /**
     * Guards notification updates: showSessionState only pushes to NotificationSync while this is
     * set.
     */
    @Volatile private var inForeground = false
    /**
     * Elapsed time of the last stats tick whose summed downlink over statsTags was positive. Path,
     * silence and expiry checks compare it with their start moment.
     */
    @Volatile private var lastDownlinkAtMs = 0L
    /**
     * True while a silence probe thread runs. watchSilence neither starts another check nor resets
     * the silence watch meanwhile.
     */
    @Volatile private var silenceChecking = false
    private var networkMonitor: NetworkMonitor? = null
    private lateinit var notificationSync: NotificationSync
    private lateinit var notifier: SessionNotifier
    /**
     * Delayed retryStartAttempt on the main handler. A new start or stopVpn removes it so that an
     * old retry cannot restart the session.
     */
    private var pendingStart: Runnable? = null
    // A single thread owns the reconnect chain; it is quit in teardownSession.
    private lateinit var reconnectHandler: Handler
    /**
     * Compared by identity in ownsSession. A new thread is created per session, so work left on a
     * previous session's thread loses ownership.
     */
    @Volatile private lateinit var reconnectThread: HandlerThread
    private lateinit var sessionBinder: SessionBinder
    /**
     * Counts timer ticks; every tenth tick, about every ten seconds, records an observation
     * snapshot.
     */
    private var statsTicks = 0L
    /**
     * Non-null while the stats loop runs. trafficTotals uses this to tell the app whether its
     * counters mean anything.
     */
    @Volatile private var statsTimer: Timer? = null
    /**
     * Set only when the wake receiver registered, so onDestroy unregisters only what exists.
     */
    private var wakeReceiverOn = false
    /**
     * The current hev worker. Threads compare themselves with it by identity to learn that they
     * were replaced or detached by stopCore.
     */
    @Volatile private var workerThread: Thread? = null
    /**
     * Makes teardownSession run once per start; startVpn resets it.
     */
    private val tornDown = AtomicBoolean(false)
    /**
     * Running totals for the app. Only an explicit connect zeroes them, so a resumed session keeps
     * counting from where the process left them.
     */
    private val trafficUp = AtomicLong()
    private val trafficDown = AtomicLong()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Uses elapsed realtime, so its delays are not affected by wall-clock changes.
     */
    private val retry = RetrySchedule { SystemClock.elapsedRealtime() }
    private val networkWaiter = NetworkWaiter()
    private val geoFallback = GeoStartFallback()
    /**
     * Outbound tags whose traffic goes through the server; the stats loop sums their counters into
     * the totals and into lastDownlinkAtMs.
     */
    @Volatile private var statsTags: List<String> = listOf(OUTBOUND_TAG)
    /**
     * Outbounds that bypass the server. Their uplink is subtracted from the SOCKS inbound uplink
     * so that the silence watch sees only traffic that expects a server answer.
     */
    @Volatile private var localTags: List<String> = emptyList()
    /**
     * Tag of the local SOCKS inbound whose uplink watchSilence queries. It comes from the prepared
     * config, matching the tag normalizeSocksInbound keeps or sets.
     */
    @Volatile private var socksTag: String = SOCKS_TAG
    private val silence = SilenceWatch()
    private val freeze = FreezeWatch()
    /**
     * Looked up lazily; watchSilence treats a missing PowerManager as a screen that is not
     * interactive.
     */
    private val power by lazy { getSystemService(PowerManager::class.java) }
    private val noAnswer = NoAnswerHold()
    /**
     * Tracks start ids, so only the start that is still current stops the service and leaves the
     * foreground (finishForeground).
     */
    private val starts = StartLedger()
    /**
     * Kept as one instance so onDestroy can tell, by identity, whether the global observer is
     * still this service's.
     */
    private val statusObserver: (status: String, phase: String?) -> Unit = { status, phase ->
        onSessionStatus(status, phase)
    }
    /**
     * Last state key shown on the ongoing notification. A start that arrives during a live session
     * enters the foreground with it instead of "connecting".
     */
    private var sessionState = "connecting"
    /**
     * Unmodified state key from the latest ongoing status. showSessionState may show a hint in its
     * place.
     */
    private var sessionKey = "connecting"
    private val noServerHint = NoServerHint { SystemClock.elapsedRealtime() }
    /**
     * Re-renders the notification when the delay chosen by noServerHint.onState has passed.
     */
    private val noServerDue = Runnable { showSessionState() }
    private val expiry = ExpiryCutoff()
    /**
     * Main-handler runnable armed by expiryTimer; it runs the expiry check marked "timer".
     */
    private val expiryDue = Runnable { checkExpiry("timer") }
    /**
     * Allows at most one tick-driven checkExpiry to be pending on the main thread while the
     * deadline stays due.
     */
    private val expiryPosted = AtomicBoolean(false)
    /**
     * Used both as the VPN session name on the Builder and as the notifier's label.
     */
    private val appLabel by lazy { applicationInfo.loadLabel(packageManager).toString() }
    private val goMemory = GoMemoryGate()
    /**
     * Read once per service instance and shared by the memory budget, the hev yaml and the session
     * cap.
     */
    private val memoryTier by lazy { readMemoryTier() }

    /**
     * Registers the screen-on and user-present receiver for expiry checks and the expiry-alarm
     * receiver. A failing registration is swallowed and leaves its flag false. On API 33+ both are
     * registered not exported.
     */
    private fun registerWakeReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(wakeReceiver, filter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(wakeReceiver, filter)
            }
            wakeReceiverOn = true
        } catch (_: RuntimeException) {
        }
        val expiryFilter = IntentFilter(ACTION_EXPIRY_ALARM)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(expiryAlarmReceiver, expiryFilter, RECEIVER_NOT_EXPORTED)
            } else {
                registerReceiver(expiryAlarmReceiver, expiryFilter)
            }
            expiryAlarmReceiverOn = true
        } catch (_: RuntimeException) {
        }
    }

    private fun readMemoryTier(): MemoryTier =
        MemoryTier.read {
            getSystemService(ActivityManager::class.java)!!.let { am ->
                val info = ActivityManager.MemoryInfo()
                am.getMemoryInfo(info)
                info.totalMem to am.isLowRamDevice
            }
        }

    /**
     * Runs on the preparing thread before the core starts. It does nothing unless goMemory.load()
     * agrees. Any Throwable is swallowed so that a failing native call cannot stop the start. The
     * log shows the limit shifted by 20: 268435456 bytes shows as 256 MiB.
     */
    private fun applyMemoryBudget() {
        if (!goMemory.load()) return
        try {
            MemoryBudget.of(memoryTier)?.let { budget ->
                Libcore.setMemoryBudget(budget.limitBytes, budget.gcPercent.toLong())
                LamaCoreEvents.postLog(
                    "core: memory budget ${budget.limitBytes shr 20} MiB, GOGC ${budget.gcPercent}",
                )
            }
        } catch (_: Throwable) {
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // goMemory decides from the trim level and the time whether to call Libcore.freeMemory;
        // the log line notes when it did.
        val freed = goMemory.onTrim(level, SystemClock.elapsedRealtime()) { Libcore.freeMemory() }
        LamaCoreEvents.postLog("core: trim level $level" + (if (freed) " → free Go memory" else ""))
    }

    /**
     * Only SessionLink.ACTION_BIND returns the app-facing binder; any other bind, including the
     * system's VPN bind, goes to VpnService.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SessionLink.ACTION_BIND) sessionBinder else super.onBind(intent)

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // StartRequest decides between connect, disconnect, expiry and resume. A missing deadline
        // extra becomes null rather than 0, and a session id of 0 or less becomes null.
        val request =
            StartRequest.of(
                intent?.action,
                intent?.getStringExtra(EXTRA_CONFIG),
                intent?.getLongExtra(EXTRA_SESSION, 0L)?.takeIf { it > 0 },
                intent?.takeIf { it.hasExtra(EXTRA_DEADLINE) }?.getLongExtra(EXTRA_DEADLINE, 0L),
                intent?.getStringExtra(EXTRA_REASON),
            )
        var foregroundRefusal: String? = null
        // The ledger receives the start id and the foreground step. A live session shows its
        // current state, otherwise "connecting".
        starts.begin(startId) {
            foregroundRefusal = enterForeground(if (sessionLive) sessionState else "connecting")
        }
        return when (request) {
            StartRequest.Disconnect -> {
                // START_NOT_STICKY: the system does not recreate the service after a person's
                // stop.
                stopByPerson()
                START_NOT_STICKY
            }
            StartRequest.Expired -> {
                stopForExpiry("app")
                START_NOT_STICKY
            }
            is StartRequest.Connect -> {
                trafficUp.set(0)
                trafficDown.set(0)
                // Marks the session as wanted before the start, so a later restart without intent
                // can resume it.
                SavedSession.markWanted(this)
                // Without a session id from the app, the current elapsed time serves as the id.
                startVpn(request.session ?: SystemClock.elapsedRealtime()) { request.config }
                // After startVpn — the start clears the previous session's state.
                applyDeadline(request.deadline)
                // START_STICKY asks the system to recreate the service if its process is killed.
                START_STICKY
            }
            is StartRequest.Resume -> resume(request.trigger, startId, foregroundRefusal)
        }
    }

    // A restart without a connect request resumes the saved session, if any.
    private fun resume(trigger: StartRequest.Trigger, startId: Int, foregroundRefusal: String?): Int {
        // Enum name lowercased for log lines.
        val via = trigger.name.lowercase(Locale.ROOT)
        // A resume request during a live session changes nothing.
        if (sessionLive) {
            LamaCoreEvents.postLog("session: $via while a session runs — kept")
            return START_STICKY
        }
        val plan = SavedSession.store(this).resumePlan(trigger)
        // No saved session to resume: the start is recorded without a start time and the service
        // stops for this start id.
        if (plan != ResumePlan.RESUME) {
            writeStarts(startBook.began(trigger, foregroundRefusal, plan, null))
            LamaCoreEvents.postLog("session: nothing to resume (${via}) → ${plan.name.lowercase(Locale.ROOT)}")
            // Only ASK_FOR_APP reports a disconnect with NO_KEY and shows the needs-app notice.
            // Other plans stop quietly.
            if (plan == ResumePlan.ASK_FOR_APP) {
                desired = false
                report("disconnected", Phase.DISCONNECTED, "nothing to resume", outcome = Outcome.NO_KEY)
            }
            // The ongoing notification is removed before the needs-app notice is shown.
            leaveForeground()
            if (plan == ResumePlan.ASK_FOR_APP) notifier.showNotice(notifier.needsAppNotice())
            // stopSelf(startId) stops the service only if no newer start arrived since.
            stopSelf(startId)
            return START_NOT_STICKY
        }
        LamaCoreEvents.postLog("session: resuming the saved session (${via})")
        val timeNow = SystemClock.elapsedRealtime()
        writeStarts(startBook.began(trigger, foregroundRefusal, plan, timeNow))
        // The loader runs on the preparing thread, so reading the saved config does not block the
        // main thread.
        startVpn(timeNow) { SavedSession.store(this).loadConfig() }
        // The saved wall-clock deadline is turned back into elapsed time. As with connect, this
        // comes after startVpn because the start clears the previous session's state.
        SavedSession.store(this).loadDeadline()?.let { deadline ->
            expiry.set(ExpiryCutoff.elapsedOf(deadline, System.currentTimeMillis(), SystemClock.elapsedRealtime()))
            LamaCoreEvents.postLog("expiry: deadline restored")
            scheduleExpiryCheck()
        }
        return START_STICKY
    }

    // A fresh start clears every leftover of the previous session, then prepares
    // the config off the main thread.
    private fun startVpn(newSession: Long, loadConfig: () -> String?) {
        // A session still holding a tun is torn down first. That sets stopping, which the next
        // lines clear for the new start.
        if (tun != null) {
            teardownSession()
        }
        stopping = false
        terminal = false
        // Re-arms teardownSession for this session.
        tornDown.set(false)

        pendingStart?.let { mainHandler.removeCallbacks(it) }
        pendingStart = null
        networkWaiter.cancel()
        connectedOnce = false
        sessionSinceMs = SystemClock.elapsedRealtime()
        coreUpSinceMs = null
        lastFailKind = null
        lastFailMsg = null
        lastFailWasCoreStart = false
        // The retry schedule gets the same signal as on a connect.
        retry.cameUp()
        noAnswer.forget()
        noServerHint.newSession()
        mainHandler.removeCallbacks(noServerDue)
        sessionConfig = null
        unresolvedConfig = null
        sessionSaved = false
        // Taken after every reset; the prepare thread's result is accepted only while startGen
        // still equals it.
        val gen = ++startGen
        notifier.clearNotice()
        session = newSession
        desired = true
        report("connecting", Phase.RESOLVING, "start")

        // Loading, preparation (which resolves names) and geo setup block, so they run on their
        // own thread. The results are posted back to the main thread. The geo step is wrapped in a
        // Result so that its error surfaces in continueStart through getOrThrow.
        Thread({
            val persisted = loadConfig()
            if (persisted != null) {
                CrashPrints.keepGoCrashes(this, "vpn")
                applyMemoryBudget()
            }
            val configJson = persisted?.let { prepareConfig(it) }
            val geo = runCatching { GeoAssets.ensure(this) }
            mainHandler.post {
                // prepareConfig returns the raw text on failure, so configJson is null only when
                // the loader returned null.
                if (persisted == null || configJson == null) resumeUnavailable(gen)
                else continueStart(persisted, configJson, geo, gen)
            }
        }, "lama-prepare").start()
    }

    private fun resumeUnavailable(gen: Int) {
        // A stale generation means a newer start or a stop took over, so this result is dropped.
        if (stopping || terminal || gen != startGen) return
        LamaCoreEvents.postLog("session: saved config unreadable → the app has to connect")
        notifier.showNotice(notifier.needsAppNotice())
        stopVpn(Outcome.NO_KEY)
    }

    // gen is startGen at launch: a stale gen means a newer start owns the service.
    private fun continueStart(handedOver: String, preparedConfig: String, geo: Result<String>, gen: Int) {
        // Runs on the main thread. It continues only if no stop, no terminal error and no newer
        // start happened while preparing.
        if (stopping || terminal || gen != startGen) return
        report(legacyChecking(), Phase.CONNECTING, "names resolved")
        // Tells StartFailure whether the exception came from starting the core or from earlier
        // setup.
        var startedCore = false
        try {
            sessionConfig = handedOver
            config = preparedConfig
            val tags = OutboundTags.of(preparedConfig, OUTBOUND_TAG)
            statsTags = tags.viaServer
            localTags = tags.local
            socksTag = socksTagOf(preparedConfig)
            // Rethrows a geo setup failure into the catch below, so it goes through the same
            // start-failure routing.
            val dir = geo.getOrThrow()
            geoDir = dir
            geoFallback.reset()
            Libcore.setAssetPath(dir)
            // Registered before any core start, so the core's dialer sockets are protected from
            // the first dial.
            Libcore.registerProtector(this)
            val builder =
                Builder()
                    .setSession(appLabel)
                    .addAddress("10.0.0.2", 32)
                    .addDnsServer("1.1.1.1")
                    .addRoute("0.0.0.0", 0)
                    .setMtu(MTU)
            // setMetered exists from API 29; there the VPN is declared not metered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setMetered(false)
            }
            // A null from establish() becomes an exception whose message contains "establish",
            // which the catch detects further down.
            tun = builder.establish() ?: throw IllegalStateException("establish() returned null")

            // Each session gets its own reconnect thread. teardownSession quits it, and
            // ownsSession compares against it.
            reconnectThread = HandlerThread("lama-reconnect").apply { start() }
            reconnectHandler = Handler(reconnectThread.looper)
            networkMonitor = NetworkMonitor(this, mainHandler, pathListener).also { it.start() }
            // Started before the core, so the stats loop runs even while the session waits for
            // names to resolve.
            startStatsLoop()
            // With nothing to dial, the tun stays up and the reconnect loop takes over with kind
            // "unresolved" instead of starting the core.
            if (nothingToDial(preparedConfig)) {
                lastFailMsg = "no server name resolved"
                lastFailKind = "unresolved"
                reconnectHandler.post { scheduleReconnect() }
                return
            }
            startedCore = true
            bringUpCore()
        } catch (e: Exception) {
            // Set first so that async chains seeing the session during routing stay silent. The
            // SUPERVISOR and START_AGAIN routes clear it again.
            terminal = true
            LamaCoreEvents.postLog("start error: ${e.javaClass.simpleName}")
            LamaCoreEvents.postLog("start error details: ${e.message}", false)
            val kind = mapErrorKind(e)
            // Recognized only by the exception type and its message text, so the message at the
            // establish() line must keep the word "establish".
            val establishFailed = e is IllegalStateException && e.message?.contains("establish") == true
            val outcome = StartFailure.outcome(kind, startedCore, establishFailed)
            // The route depends on whether a tun exists, whether the core had started, and the
            // outcome.
            when (StartFailure.route(tun != null, startedCore, outcome)) {
                StartFailure.Route.END -> {
                    teardownSession()
                    // Cleared after teardown, so the report below already carries desired=false.
                    desired = false
                    report(
                        "error",
                        Phase.TERMINAL_ERROR,
                        kind,
                        message = e.message,
                        kind = kind,
                        outcome = outcome,
                    )
                    finishForeground()
                }
                // The tunnel is up: the reconnect loop brings the core up again.
                StartFailure.Route.SUPERVISOR -> {
                    // The tun and reconnect thread stay up. lastFailWasCoreStart sends the failure
                    // through judgeCoreStart before the retry rule.
                    terminal = false
                    lastFailMsg = e.message
                    lastFailKind = kind
                    lastFailWasCoreStart = true
                    reconnectHandler.post { scheduleReconnect() }
                }
                StartFailure.Route.START_AGAIN -> {
                    // The whole session is dropped and started again from the handed-over config,
                    // so the next attempt prepares and resolves it anew.
                    teardownSession()
                    terminal = false
                    if (desired) {
                        retryStart(kind, handedOver)
                    } else {
                        stopVpn()
                    }
                }
            }
        }
    }

    /**
     * Captures the session id now, so the delayed attempt can tell whether a newer session
     * replaced this one.
     */
    private fun retryStart(kind: String, handedOver: String) {
        val session = this.session
        val delay = retry.nextDelayMs()
        report("reconnecting", Phase.RETRYING, kind, kind = kind, retryInMs = delay)
        val runnable = Runnable { retryStartAttempt(session, handedOver) }
        pendingStart = runnable
        mainHandler.postDelayed(runnable, delay)
    }

    private fun retryStartAttempt(session: Long, handedOver: String) {
        pendingStart = null
        // Starts again only if a start is still wanted for the same session and nothing else
        // brought a session up in the meantime.
        if (desired && this.session == session && !sessionLive) startVpn(session) { handedOver }
    }

    // Judges a failed core start through the geo fallback. Returns the failure kind
    // for the retry rule, or null when the embedded geo pair was just applied.
    private fun judgeCoreStart(): String? {
        val dir = geoDir
        // The fallback gets the failure text and whether the current dir is a downloaded pair.
        // JUDGE passes the kind on; TRY_EMBEDDED switches Libcore to the embedded pair and returns
        // null, which makes scheduleReconnect retry at once; BACK_TO_DOWNLOADED restores the
        // downloaded dir.
        return when (geoFallback.onStartFailed(lastFailMsg.orEmpty(), GeoAssets.isDownloaded(this, dir))) {
            GeoStartFallback.Step.JUDGE -> lastFailKind
            GeoStartFallback.Step.TRY_EMBEDDED -> {
                lastFailKind = "coreCrashed"
                val pair = try {
                    GeoAssets.embedded(this)
                } catch (_: Exception) {
                    // When the embedded copy fails, the fallback is reset and the failure kind
                    // goes to the retry rule as usual.
                    geoFallback.reset()
                    LamaCoreEvents.postEvent("geo apply embedded failed reason=copy")
                    return lastFailKind
                }
                Libcore.setAssetPath(pair)
                LamaCoreEvents.postEvent("geo apply embedded reason=start-failed")
                null
            }
            GeoStartFallback.Step.BACK_TO_DOWNLOADED -> {
                dir?.let { Libcore.setAssetPath(it) }
                LamaCoreEvents.postEvent("geo apply downloaded reason=embedded-failed")
                lastFailKind
            }
        }
    }

    @Throws(IOException::class)
    private fun dropRefusedGeoPair() {
        val downloaded = geoDir ?: return
        val fallback = try {
            GeoAssets.embedded(this)
        } catch (_: Exception) {
            null
        }
        geoDir = fallback
        GeoAssets.rejectDownloaded(this, downloaded)
    }

    /**
     * A config that fails to parse counts as dialable, so the start goes on to the core.
     */
    private fun nothingToDial(configJson: String): Boolean =
        try {
            NodeResolution.of(JSONObject(configJson)).nothingToDial
        } catch (_: Exception) {
            false
        }

    /**
     * Once a session connected, every later check reports "reconnecting" instead of "connecting".
     */
    private fun legacyChecking(): String = if (connectedOnce) "reconnecting" else "connecting"

    @Throws(Exception::class)
    private fun bringUpCore() {
        val tun = this.tun ?: throw IllegalStateException("no tun")
        val configJson = config ?: throw IllegalStateException("no config")
        hevExited = false
        quitRequested = false
        val socks = LocalSocks.open()
        Libcore.startXray(withLocalSocks(configJson, socks), socks.port.toLong())
        AppDoorRelay.published(Libcore.appDoor())
        LamaCoreEvents.postLog("core: xray started")
        val hevYaml =
            HevConfig.yaml(MTU, socks.port, socks.user, socks.pass, memoryTier)
        LamaCoreEvents.postLog("hev: memory tier ${memoryTier.name.lowercase(Locale.ROOT)}")
        val fd = tun.fd

        // Drops a guard left from a previous worker, so it cannot confirm the session for this
        // one.
        connectedGuard?.let(mainHandler::removeCallbacks)

        val worker = Thread({
            // runSerial gets a predicate telling whether this thread is still the current worker,
            // and a callback that asks for confirmation once hev is ready.
            val exitCode =
                HevTunnel.runSerial(
                    hevYaml,
                    fd,
                    { Thread.currentThread() === workerThread },
                    { confirmWhenSettled(Thread.currentThread()) },
                )
            // An exit of a worker that was replaced or detached is ignored. Only an exit that
            // nobody asked for, outside a stop, sends the session to reconnect with
            // "tunnelFailed".
            if (exitCode != null && Thread.currentThread() === workerThread) {
                hevExited = true
                if (!stopping && !quitRequested) {
                    lastFailMsg = "hev exited: $exitCode"
                    lastFailKind = "tunnelFailed"
                    reconnectHandler.post { scheduleReconnect() }
                }
            }
        }, "hev-tunnel")
        // A daemon thread does not keep the process alive on its own.
        worker.isDaemon = true
        // Assigned before start(), so the worker's identity checks already see itself as current.
        workerThread = worker
        worker.start()
        coreStarts++
    }

    // The session counts as connected once this worker is still alive after the guard delay.
    private fun confirmWhenSettled(worker: Thread): Boolean =
        mainHandler.post {
            connectedGuard?.let(mainHandler::removeCallbacks)
            val guard = Runnable {
                if (!stopping && !terminal && worker === workerThread
                    && !hevExited && worker.isAlive
                ) {
                    LamaCoreEvents.postLog("guard: worker alive at $CONNECTED_GUARD_MS ms → connected")
                    onCoreConfirmed()
                    rememberSession()
                }
            }
            connectedGuard = guard
            mainHandler.postDelayed(guard, CONNECTED_GUARD_MS)
        }

    // Saves the session config once the core confirmed it.
    private fun rememberSession() {
        // Saved at most once per start, and only after the core confirmed the config, so a config
        // that never came up is never remembered.
        if (!sessionSaved) {
            sessionSaved = true
            sessionConfig?.let { SavedSession.save(this, it) }
        }
    }

    /**
     * Runs on the reconnect thread. Clearing its queue keeps a single retry chain, and the core is
     * always stopped before the next step is chosen.
     */
    private fun scheduleReconnect(now: Boolean = false) {
        if (stopping || terminal) return
        reconnectHandler.removeCallbacksAndMessages(null)
        stopCore()
        // Only a failure of bringUpCore goes through the geo fallback; the flag is consumed so
        // that later failures are judged directly.
        val judged = if (lastFailWasCoreStart) judgeCoreStart() else lastFailKind
        lastFailWasCoreStart = false
        when (
            val step = retry.next(
                judged,
                pathKnown && pathNetwork == null,
                now || judged == null,
            )
        ) {
            NextTry.End -> {
                // A permanent failure: the report goes out first, while the session facts still
                // describe it, and teardown follows.
                terminal = true
                desired = false
                report(
                    "error",
                    Phase.TERMINAL_ERROR,
                    "config invalid",
                    message = lastFailMsg,
                    kind = lastFailKind,
                    outcome = Outcome.CONFIG_INVALID,
                )
                teardownSession()
                finishForeground()
            }
            NextTry.WaitForNetwork -> {
                // If a network came meanwhile, the loop retries at once; otherwise it stays
                // reported as waiting until onPathSettled wakes the waiter.
                if (networkWaiter.waitUnlessCame { pathNetwork != null }) reconnectHandler.post { scheduleReconnect(now = true) }
                else report(
                    "reconnecting",
                    Phase.WAITING_NETWORK,
                    "no network",
                    message = PATH_WAITING,
                    kind = lastFailKind,
                )
            }
            is NextTry.After -> {
                val delay = step.delayMs
                val kind = lastFailKind
                report("reconnecting", Phase.RETRYING, kind ?: "core down", kind = kind, retryInMs = delay)
                // The delay from RetrySchedule is posted on the reconnect thread, so the queue
                // clear in the next scheduleReconnect cancels it.
                reconnectHandler.postDelayed(::retryReconnect, delay)
            }
        }
    }

    private fun retryReconnect() {
        // A retry posted before a stop or terminal error drops out.
        if (stopping || terminal) {
            return
        }
        var startedCore = false
        try {
            report(legacyChecking(), Phase.RESOLVING, "retry")
            // Name resolution blocks, so ownership is checked again right after it: a stop or a
            // new session may have come in meanwhile.
            val resolved = reresolveServers()
            if (!ownsSession()) return
            if (resolved) report(legacyChecking(), Phase.CONNECTING, "names resolved")
            if (!resolved) {
                // Nothing resolved: the loop goes on with kind "unresolved" and the core is not
                // started.
                lastFailMsg = "no server name resolved"; lastFailKind = "unresolved"; scheduleReconnect(); return
            }
            startedCore = true
            bringUpCore()
            // The core came up on the embedded geo pair, so the downloaded pair that failed before
            // is dropped.
            if (geoFallback.onCoreUp()) {
                dropRefusedGeoPair()
                return
            }
        } catch (e: Exception) {
            if (!ownsSession()) return
            lastFailMsg = e.message
            lastFailKind = mapErrorKind(e)
            // Only an exception from bringUpCore itself marks a core-start failure for the geo
            // fallback.
            lastFailWasCoreStart = startedCore
            scheduleReconnect()
        }
    }

    // Only the reconnect thread of a live session may act on it.
    private fun ownsSession(): Boolean = !stopping && !terminal && Thread.currentThread() === reconnectThread

    // Resolves the server names again; keeps the result unless it resolves fewer nodes.
    // Returns false when there is nothing to dial.
    private fun reresolveServers(): Boolean {
        // Without an unresolved copy, because preparation failed, the current config is kept and
        // counts as dialable. Any error below also counts as dialable.
        val raw = unresolvedConfig ?: return true
        val nothingToDial = try {
            val fresh = JSONObject(raw)
            ServerAddresses.resolveIn(fresh, ServerAddresses.forReconnect) { LamaCoreEvents.postLog(it) }
            val current = config?.let { JSONObject(it) }
            // The fresh result replaces the current config unless it leaves more nodes unresolved.
            // Example: current 1 unresolved and fresh 2 keeps the current; fresh 0 or 1 replaces
            // it.
            if (current == null ||
                NodeResolution.of(fresh).unresolved <= NodeResolution.of(current).unresolved
            ) {
                config = fresh.toString()
            }
            val updated = config ?: return true
            NodeResolution.of(JSONObject(updated)).nothingToDial
        } catch (_: Exception) {
            return true
        }
        return !nothingToDial
    }

    // After a path change: wait for downlink traffic, then probe; restart the core
    // when the path stays silent for too long.
    private fun checkPathTraffic(
        mine: Network,
        gen: Int,
        trafficSince: Long,
    ) {
        // Only traffic counted after the next stats tick belongs to the new path.
        val moment = trafficSince + STATS_TICK_MS
        // Each round waits up to PATH_STATS_WAIT_MS for counted downlink, then probes with a 10 s
        // timeout. Success releases the hold; otherwise TrafficCheck decides from the time spent
        // whether to restart the core or go another round. The thread ends as soon as its
        // generation is stale, the core is down or the session stops.
        val t = Thread({
            val since = SystemClock.elapsedRealtime()
            while (checkPathTrafficLive(gen)) {
                val fresh = awaitDownlink(moment, PATH_STATS_WAIT_MS) { checkPathTrafficLive(gen) }
                if (fresh) {
                    checkPathTrafficFlows(gen, mine, "stats")
                    return@Thread
                }
                if (!checkPathTrafficLive(gen)) return@Thread
                val verdict =
                    try {
                        Libcore.probeTraffic(PATH_PROBE_TIMEOUT_MS)
                    } catch (_: Exception) {
                        -1L
                    }
                // A probe result of 0 or more, or downlink counted meanwhile, both count as
                // traffic on the new path.
                if (verdict >= 0 || lastDownlinkAtMs >= moment) {
                    checkPathTrafficFlows(gen, mine, if (verdict >= 0) "probe $verdict ms" else "stats")
                    return@Thread
                }
                val elapsed = SystemClock.elapsedRealtime() - since
                if (TrafficCheck.verdict(elapsed) == TrafficCheck.Verdict.RESTART_CORE) {
                    // The restart is asked for on the main thread, and only if no newer path check
                    // took over.
                    mainHandler.post { if (gen == pathCheckGen) escalatePath(mine) }
                    return@Thread
                }
            }
        }, "lama-path-check")
        t.isDaemon = true
        t.start()
    }

    /**
     * Shared by the path-check thread and its waits: the generation must still be current, the
     * core up, and the session neither stopping nor terminal.
     */
    internal fun checkPathTrafficLive(gen: Int): Boolean =
        gen == pathCheckGen && coreUp && !stopping && !terminal

    private fun checkPathTrafficFlows(
        gen: Int,
        network: Network,
        source: String,
    ) {
        LamaCoreEvents.postLog("network: traffic flows ($source)")
        mainHandler.post {
            // Released on the main thread, and only when the generation is still current.
            if (gen == pathCheckGen) releasePath(network)
        }
    }

    private fun awaitDownlink(
        countsFrom: Long,
        waitMs: Long,
        stillOwned: () -> Boolean,
    ): Boolean {
        // Polls in slices of at most 250 ms, so a 2000 ms wait takes at most eight checks. It
        // returns false on timeout or as soon as ownership is lost.
        val waitUntil = SystemClock.elapsedRealtime() + waitMs
        while (stillOwned()) {
            if (lastDownlinkAtMs >= countsFrom) return true
            val left = waitUntil - SystemClock.elapsedRealtime()
            if (left <= 0) return false
            SystemClock.sleep(minOf(left, 250L))
        }
        return false
    }

    private fun releasePath(network: Network) {
        // Only a hold on this same network is released; a newer path keeps its own hold.
        if (!pathHeld || pathNetwork != network) return
        pathHeld = false
        // Reports connected only if the core is still up and the session still live.
        if (coreUp && !stopping && !terminal) cameUp("traffic flows")
    }

    private fun cameUp(via: String) {
        // Starts new watch periods and marks the session as connected at least once, so later
        // checks report "reconnecting".
        silence.newSession()
        freeze.newSession(SystemClock.elapsedRealtime())
        connectedOnce = true
        retry.cameUp()
        report("connected", Phase.CONNECTED, via)
    }

    // Watches for apps sending without the server answering, and for wake-ups.
    private fun watchSilence(serverAnswered: Long, localSent: Long) {
        val live = reportedPhase == Phase.CONNECTED && !pathHeld && coreUp && !stopping
            && !terminal && !silenceChecking && AppDoorRelay.hasDoor()
        val uplink = try {
            Libcore.queryInboundStats(socksTag, "uplink")
        } catch (_: Exception) {
            0L
        }
        val sentOutside = (uplink - localSent).coerceAtLeast(0L)
        // Outside a checkable connected state the silence watch is reset, unless a probe is still
        // running.
        if (!live) {
            if (!silenceChecking) silence.reset()
            return
        }
        val nowMs = SystemClock.elapsedRealtime()
        val fallen = silence.tick(nowMs, sentOutside, serverAnswered)
        val wokeUp = freeze.tick(nowMs, power?.isInteractive == true, serverAnswered)
        if (fallen || wokeUp) checkSilence(periodic = !fallen)
    }

    private fun checkSilence(periodic: Boolean) {
        // Set at once, so the following ticks do not start a second probe while this one runs.
        silenceChecking = true
        // Captured so that a result arriving after a path change or stop is dropped in
        // silenceStillOwns.
        val gen = pathCheckGen
        LamaCoreEvents.postLog(
            if (periodic) "watchdog: periodic body probe 32 KB"
            else "watchdog: apps send, no answer 15 s → body probe 32 KB",
        )
        Thread({
            val body =
                try {
                    Libcore.probeServerBody(PATH_PROBE_TIMEOUT_MS)
                } catch (_: Exception) {
                    -1L
                }
            mainHandler.post {
                silenceChecking = false
                if (!silenceStillOwns(gen)) return@post
                if (body < 0) {
                    // A first missing answer may only hold the session in RETRYING with the core
                    // up. NoAnswerHold decides when it restarts instead.
                    if (noAnswer.onNoAnswer(SystemClock.elapsedRealtime())
                        == NoAnswerHold.Action.HOLD
                    ) {
                        LamaCoreEvents.postLog("watchdog: no answer again → hold, core stays up")
                        report(
                            "reconnecting",
                            Phase.RETRYING,
                            "noAnswer",
                            kind = "noTraffic",
                        )
                        return@post
                    }
                    LamaCoreEvents.postLog("watchdog: no answer → core restart")
                    restartForSilence { silenceStillOwns(gen) }
                } else {
                    LamaCoreEvents.postLog("watchdog: traffic answers (body probe $body ms)")
                    // Only a probe triggered by silence reports the answer back to the silence
                    // watch.
                    if (!periodic) silence.probeAnswered(SystemClock.elapsedRealtime())
                }
            }
        }, "lama-silence-check")
            .apply { isDaemon = true }
            .start()
    }

    /**
     * Runs on the reconnect thread and checks the caller's ownership predicate again there, since
     * the state may have changed while the post waited.
     */
    private fun restartForSilence(stillOwned: () -> Boolean) {
        reconnectHandler.post {
            if (!stillOwned()) return@post
            lastFailMsg = "no traffic"
            lastFailKind = "noTraffic"
            scheduleReconnect()
        }
    }

    // While the core is held after a missing answer: release on an answer, restart when it stays silent.
    private fun watchHold(serverAnswered: Long) {
        // Called on the timer thread while a hold is active. RELEASE reports connected again, and
        // RESTART restarts the core. Both act only while the session still sits in RETRYING with
        // the core up, no path hold and no stop.
        when (noAnswer.tick(SystemClock.elapsedRealtime(), serverAnswered)) {
            NoAnswerHold.Action.RELEASE ->
                mainHandler.post {
                    if (
                        coreUp &&
                        !stopping &&
                        !terminal &&
                        !pathHeld &&
                        reportedPhase == Phase.RETRYING
                    ) {
                        LamaCoreEvents.postLog("watchdog: server answers again")
                        cameUp("traffic answers")
                    }
                }
            NoAnswerHold.Action.RESTART -> {
                LamaCoreEvents.postLog("watchdog: still no answer → core restart")
                restartForSilence {
                    coreUp &&
                        !stopping &&
                        !terminal &&
                        !pathHeld &&
                        reportedPhase == Phase.RETRYING
                }
            }
            else -> {}
        }
    }

    /**
     * A silence result counts only for the same path generation while the session is still
     * reported connected with the core up and no path hold.
     */
    private fun silenceStillOwns(gen: Int) =
        gen == pathCheckGen && !pathHeld && coreUp && !stopping && !terminal && reportedPhase == Phase.CONNECTED

    private fun escalatePath(mine: Network) {
        // Restarts only if the hold still belongs to the same network and the core is up; a newer
        // path or a stop cancels the escalation.
        if (pathHeld && pathNetwork == mine && coreUp && !stopping && !terminal) {
            LamaCoreEvents.postLog("network: no traffic → core restart")
            reconnectHandler.post {
                lastFailMsg = "no traffic"; lastFailKind = "noTraffic"; scheduleReconnect()
            }
        }
    }

    /**
     * Runs on the main thread from the guard. Three cases: network known to be lost means hold and
     * wait; a known network means hold, verify and start a new path check; a path not yet reported
     * means connected at once. A hold left by an earlier path event is reported as a network
     * change.
     */
    private fun onCoreConfirmed() {
        coreUp = true
        if (coreUpSinceMs == null) coreUpSinceMs = SystemClock.elapsedRealtime()
        val network = pathNetwork
        if (pathKnown && network == null) {
            pathHeld = true
            report("reconnecting", Phase.WAITING_NETWORK, "no network", message = PATH_WAITING)
        } else if (network != null) {
            val wasHeld = pathHeld
            pathHeld = true
            report(
                legacyChecking(),
                Phase.VERIFYING,
                if (wasHeld) PATH_MOVED else "core up",
                message = if (wasHeld) PATH_MOVED else null,
            )
            pathCheckGen++
            checkPathTraffic(network, pathCheckGen, SystemClock.elapsedRealtime())
        } else {
            cameUp("core up")
        }
    }

    // Posts the status; phase changes are also logged as events and recorded in
    // the session summary and start log.
    @Synchronized
    private fun report(
        state: String,
        phase: String,
        reason: String,
        message: String? = null,
        kind: String? = null,
        outcome: String? = null,
        retryInMs: Long? = null,
    ) {
        if (phase != reportedPhase) {
            LamaCoreEvents.postEvent(StateEvent.line(reportedPhase, phase, reason, desired, session))
            reportedPhase = phase
            connectedSinceMs = if (phase == Phase.CONNECTED) SystemClock.elapsedRealtime() else null
            summaryBook.onPhase(phase, session, outcome)?.let { summaryWriter.write(it) }
            startBook.onPhase(phase, session)?.let { writeStarts(listOf(it)) }
        }
        LamaCoreEvents.postStatus(
            state,
            message,
            kind,
            SessionFacts(phase, desired, session.takeIf { it > 0 }, outcome, retryInMs),
        )
    }

    private fun mapErrorKind(e: Exception): String =
        FailureKind.of(e.message)

    private fun socksTagOf(cfgJson: String): String =
        try {
            val inbounds = JSONObject(cfgJson).optJSONArray("inbounds") ?: JSONArray()
            (0 until inbounds.length()).asSequence()
                .mapNotNull { inbounds.optJSONObject(it) }
                .firstOrNull { it.optString("protocol") == "socks" }
                ?.optString("tag")
                ?.takeIf { it.isNotEmpty() }
                ?: SOCKS_TAG
        } catch (_: Exception) {
            SOCKS_TAG
        }

    private fun writeStarts(written: List<JSONObject>) {
        // Writes are handed to summaryWriter.later instead of running here, since report() may run
        // on any thread.
        if (written.isNotEmpty()) {
            summaryWriter.later { written.forEach { startLog.write(it) } }
        }
    }

    // Polls traffic counters every tick and drives the watchdogs and the expiry check.
    private fun startStatsLoop() {
        // The session cap log exists only when HevConfig gives a session limit for this memory
        // tier; any error while building it leaves it out.
        val sessionCap =
            runCatching {
                HevConfig.maxSessions(memoryTier)?.let {
                    SessionCapLog(it, HevTunnel.evicted(), SystemClock.elapsedRealtime())
                }
            }.getOrNull()
        statsTimer = Timer().apply {
            // A timer thread runs the task first after one tick, then at a fixed rate. Any failed
            // stats query skips the rest of that tick's watchdog work, but the tick is still
            // counted.
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    try {
                        var up = 0L; var down = 0L
                        for (tag in statsTags) {
                            val u = Libcore.queryStats(tag, "uplink")
                            val d = Libcore.queryStats(tag, "downlink")
                            up += u; down += d
                            summaryBook.onTraffic(tag, d)
                        }
                        // Any positive downlink summed over statsTags moves lastDownlinkAtMs,
                        // which the path, silence and expiry checks compare with.
                        if (down > 0L) lastDownlinkAtMs = SystemClock.elapsedRealtime()
                        trafficUp.addAndGet(up); trafficDown.addAndGet(down)
                        // Uplink of outbounds that don't go through the server.
                        var localUp = 0L
                        for (tag in localTags) localUp += Libcore.queryStats(tag, "uplink")
                        watchSilence(down, localUp)
                        if (noAnswer.isHolding) watchHold(down)
                        // Posts at most one expiry check while it is pending; the flag is cleared
                        // on the main thread just before the check runs.
                        if (expiry.due(SystemClock.elapsedRealtime()) &&
                            expiryPosted.compareAndSet(false, true)
                        ) {
                            mainHandler.post {
                                expiryPosted.set(false)
                                checkExpiry("tick")
                            }
                        }
                    } catch (_: Exception) { }
                    statsTicks++
                    if (statsTicks % 10L == 0L) try { summaryBook.onObservations(Libcore.observationSnapshot()) } catch (_: Throwable) { }
                    try {
                        sessionCap?.onTick(SystemClock.elapsedRealtime(), HevTunnel.evicted())?.let { LamaCoreEvents.postLog(it, low = true) }
                    } catch (_: Throwable) {}
                }
            }, STATS_TICK_MS, STATS_TICK_MS)
        }
    }

    private fun stopCore() {
        // Cleared first, so path checks, holds and silence checks stop treating the session as
        // live.
        coreUp = false
        noAnswer.drop()
        val worker = workerThread
        // The worker is detached before the quit, so its exit fails the identity check and does
        // not count as a failure. A second call finds no worker and does not ask hev to quit
        // again.
        workerThread = null
        if (worker != null && !hevExited) {
            quitRequested = true
            LamaCoreEvents.postLog("hev: quit requested")
            try { HevTunnel.quit() } catch (_: Throwable) { }
            // Waits at most two seconds; if the worker is still alive after that, this is only
            // logged.
            try { worker.join(2000L) } catch (_: InterruptedException) { }
            if (worker.isAlive) {
                LamaCoreEvents.postLog("hev: worker still alive after join(2000) — next start will wait for it")
            }
        }
        AppDoorRelay.withdrawn()
        // Libcore.stop() runs even when hev had already exited or no worker was running.
        try { Libcore.stop() } catch (_: Exception) { }
    }

    // Idempotent teardown of the running session.
    private fun teardownSession() {
        // The first caller wins; later calls in the same start return at once.
        if (!tornDown.compareAndSet(false, true)) return
        stopping = true
        statsTimer?.cancel(); statsTimer = null
        connectedGuard?.let(mainHandler::removeCallbacks)
        networkMonitor?.stop(); networkMonitor = null
        // Path state lives on the main thread; the gen bump invalidates pending path checks.
        mainHandler.post {
            pathHeld = false
            pathKnown = false
            pathNetwork = null
            settledKind = null
            pathCheckGen++
        }
        stopCore()
        // quitSafely lets due messages run and drops delayed ones, so a pending retryReconnect is
        // discarded.
        if (::reconnectThread.isInitialized) reconnectThread.quitSafely()
        try { tun?.close() } catch (_: Exception) { }
        tun = null
        try { File(cacheDir, "hev.yaml").delete() } catch (_: Exception) { }
    }

    private fun finishForeground() {
        // The ticket is taken now, but the service leaves the foreground and stops only if no
        // newer start came before the post runs.
        val belongsTo = starts.finishTicket()
        mainHandler.post {
            // A newer start owns the foreground.
            if (!starts.stillCurrent(belongsTo)) return@post
            leaveForeground()
            stopSelf(belongsTo)
        }
    }

    private fun stopVpn(outcome: String? = null) {
        // stopping is set before anything else, so threads still running see the stop while
        // timers, retries and waits are cancelled.
        stopping = true
        expiryTimer.disarm()
        pendingStart?.let { mainHandler.removeCallbacks(it) }
        pendingStart = null
        networkWaiter.cancel()
        if (::reconnectHandler.isInitialized) reconnectHandler.removeCallbacksAndMessages(null)
        teardownSession()
        desired = false
        // After a terminal error the error report stands and no disconnect is reported on top of
        // it.
        if (!terminal) {
            report(
                "disconnected",
                Phase.DISCONNECTED,
                outcome ?: "service stopped",
                outcome = outcome,
            )
        }
        finishForeground()
    }

    // A stop asked for by the person: nothing is resumed later.
    private fun stopByPerson(outcome: String = Outcome.USER_DISCONNECTED) {
        // Clears the wanted flag and the deadline, so a later restart does not resume this
        // session.
        SavedSession.clearWanted(this)
        expiry.set(null)
        SavedSession.saveDeadline(this, null)
        notifier.clearNotice()
        stopVpn(outcome)
    }

    private fun stopForExpiry(from: String) {
        LamaCoreEvents.postLog("expiry: access ended → stop ($from)")
        expiryTimer.disarm()
        expiry.set(null)
        // After expiry the whole saved session is forgotten, unlike a person's stop, which only
        // clears the wanted flag and the deadline.
        SavedSession.forget(this)
        notifier.clearNotice()
        stopVpn(Outcome.EXPIRED)
    }

    // Stop after the deadline while the core could not prove the access state.
    private fun stopWithoutVerdict(from: String) {
        LamaCoreEvents.postLog("expiry: core down → stop without verdict ($from)")
        expiryTimer.disarm()
        expiry.set(null)
        SavedSession.markUnprovenStop(this)
        notifier.clearNotice()
        stopVpn(Outcome.EXPIRY_UNPROVEN)
        // Posted after stopVpn, so it runs after finishForeground's post and the notice appears
        // once the ongoing notification is gone.
        mainHandler.post { notifier.showNotice(notifier.needsAppNotice()) }
    }

    private fun applyDeadline(elapsed: Long?) {
        // Takes an elapsed-realtime deadline, or null for none. The persisted form is wall time,
        // which resume converts back with elapsedOf.
        expiry.set(elapsed)
        val wallDeadline =
            elapsed?.let {
                ExpiryCutoff.wallOf(it, System.currentTimeMillis(), SystemClock.elapsedRealtime())
            }
        SavedSession.saveDeadline(this, wallDeadline)
        LamaCoreEvents.postLog(if (elapsed == null) "expiry: no deadline" else "expiry: deadline set")
        scheduleExpiryCheck()
    }

    private fun scheduleExpiryCheck(afterMs: Long? = null) {
        // Without a live session the timer and alarm are disarmed. Otherwise the time left comes
        // from the cutoff unless a delay is given.
        if (!sessionLive) {
            expiryTimer.disarm()
            return
        }
        expiryTimer.arm(afterMs ?: expiry.untilDue(SystemClock.elapsedRealtime()))
    }

    // Without the exact alarm permission an inexact idle alarm is used instead.
    fun setExpiryAlarm(atElapsed: Long) {
        val am = getSystemService(AlarmManager::class.java) ?: return
        try {
            // From API 31, without the exact-alarm permission, an inexact idle alarm is used. Any
            // RuntimeException from the exact call falls back to inexact, and a second failure is
            // ignored.
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                    !am.canScheduleExactAlarms()
            ) {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, expiryAlarmIntent)
            } else {
                am.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, expiryAlarmIntent,
                )
            }
        } catch (_: RuntimeException) {
            try {
                am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, atElapsed, expiryAlarmIntent)
            } catch (_: RuntimeException) {
            }
        }
    }

    fun cancelExpiryAlarm() {
        try {
            // Cancels through the same PendingIntent that setExpiryAlarm armed.
            getSystemService(AlarmManager::class.java)?.cancel(expiryAlarmIntent)
        } catch (_: RuntimeException) {
        }
    }

    private fun releaseExpiryHold() {
        // Removes the timeout first, so a release never runs twice for one hold.
        mainHandler.removeCallbacks(expiryHoldTimeout)
        val hold = expiryHold ?: return
        expiryHold = null
        try {
            hold.finish()
        } catch (_: RuntimeException) {
        }
    }

    // Once the deadline is due, ExpiryCutoff decides: stop, stop without verdict, or probe the server first.
    private fun checkExpiry(via: String) {
        // Runs on the main thread; no check while a probe is running or after the session ended.
        if (!sessionLive || expiryProbing) return
        val nowMs = SystemClock.elapsedRealtime()
        if (!expiry.due(nowMs)) {
            scheduleExpiryCheck()
            return
        }
        if (via == "alarm" || via == "screen") LamaCoreEvents.postLog("expiry: check ($via)")
        // The readiness facts give ExpiryCutoff the session's connected and core-up ages, whether
        // the network is gone or held, and the last downlink, for choosing stop, unproven stop or
        // probe.
        val facts =
            ExpiryCutoff.Readiness(
                connectedSinceMs, coreUpSinceMs, coreUp,
                sessionSinceMs, pathKnown && pathNetwork == null, pathHeld, lastDownlinkAtMs,
            )
        when (expiry.decide(nowMs, facts)) {
            ExpiryCutoff.Step.STOP -> stopForExpiry(via)
            ExpiryCutoff.Step.STOP_UNPROVEN -> stopWithoutVerdict(via)
            ExpiryCutoff.Step.PROBE -> {
                expiryProbing = true
                LamaCoreEvents.postLog("expiry: deadline passed → probe")
                // The probe blocks for up to 10 s, so it runs on its own thread. The result is
                // judged on the main thread.
                Thread({
                    val since = SystemClock.elapsedRealtime()
                    val verdict =
                        try {
                            Libcore.probeServerTraffic(PATH_PROBE_TIMEOUT_MS)
                        } catch (_: Throwable) {
                            -1L
                        }
                    mainHandler.post {
                        expiryProbing = false
                        // A session that ended during the probe only releases the alarm hold.
                        if (!sessionLive) {
                            releaseExpiryHold()
                            return@post
                        }
                        // The server counts as serving if the probe answered or downlink arrived
                        // after the probe started.
                        val served = verdict >= 0 || lastDownlinkAtMs >= since
                        if (expiry.probed(SystemClock.elapsedRealtime(), served) == ExpiryCutoff.Step.STOP) stopForExpiry(via)
                        else {
                            LamaCoreEvents.postLog(if (served) "expiry: traffic answers → kept" else "expiry: no answer → probe again")
                            scheduleExpiryCheck()
                        }
                        // The alarm broadcast hold is released only after the probe's verdict was
                        // acted on.
                        releaseExpiryHold()
                    }
                }, "lama-expiry-check").apply { isDaemon = true }.start()
            }
            ExpiryCutoff.Step.NONE -> scheduleExpiryCheck()
        }
    }

    /**
     * The system calls this when the VPN permission is revoked. It is handled as a stop by the
     * person, with outcome REVOKED.
     */
    override fun onRevoke() { mainHandler.post { stopByPerson(Outcome.REVOKED) } }

    override fun onDestroy() {
        // Stops the session first, then unregisters the receivers and releases any pending alarm
        // hold.
        stopVpn()
        if (wakeReceiverOn) {
            try {
                unregisterReceiver(wakeReceiver)
            } catch (_: RuntimeException) {
            }
            wakeReceiverOn = false
        }
        if (expiryAlarmReceiverOn) {
            try {
                unregisterReceiver(expiryAlarmReceiver)
            } catch (_: RuntimeException) {
            }
            expiryAlarmReceiverOn = false
        }
        releaseExpiryHold()
        // Only clear the observer if a newer service hasn't installed its own.
        if (LamaCoreEvents.statusObserver === statusObserver) LamaCoreEvents.statusObserver = null
        sessionBinder.close()
        // Closes the writer only if it was created, so destroy never creates one just to close it.
        if (summaryWriterLazy.isInitialized()) summaryWriter.close()
        super.onDestroy()
    }

    private fun onSessionStatus(state: String, phase: String?) {
        // Only ongoing states update the ongoing notification. An error shows the failure notice
        // instead, and any other state changes nothing.
        when (state) {
            "connecting", "connected", "reconnecting" -> {}
            "error" -> {
                notifier.showNotice(notifier.failedNotice())
                return
            }
            else -> return
        }
        sessionKey = SessionNotifier.ongoingKey(state, phase)
        mainHandler.removeCallbacks(noServerDue)
        // Each ongoing state replaces the pending hint timer with the delay noServerHint gives for
        // the new key, if any.
        noServerHint.onState(sessionKey)?.let { mainHandler.postDelayed(noServerDue, it) }
        showSessionState()
    }

    private fun showSessionState() {
        // After the deadline the raw key is shown; before it, noServerHint may show a hint in its
        // place when the network is known to be gone.
        val shown =
            if (expiry.isPast(SystemClock.elapsedRealtime())) sessionKey
            else noServerHint.shown(sessionKey, pathKnown && pathNetwork == null)
        sessionState = shown
        if (inForeground) notificationSync.stateChanged(shown)
    }

    // Returns null when the service entered the foreground, else the refusal kind.
    private fun enterForeground(state: String): String? {
        // From API 34 the foreground type special use is given. A refusal is logged and mapped to
        // a kind for the start record instead of being thrown.
        val notification = notifier.ongoing(state)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(notifier.ongoingId, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(notifier.ongoingId, notification)
            }
            inForeground = true
            notificationSync.foregroundEntered(state)
            return null
        } catch (e: Exception) {
            LamaCoreEvents.postLog("foreground refused: ${e.javaClass.simpleName}")
            return ForegroundRefusal.of(e)
        }
    }

    private fun leaveForeground() {
        // Cleared first, so status updates stop reaching the notification while it is removed.
        inForeground = false
        mainHandler.removeCallbacks(noServerDue)
        notificationSync.stop()
        try {
            stopForeground(STOP_FOREGROUND_REMOVE)
        } catch (_: Exception) {
        }
    }

    // Go's dialer protects its sockets through this, so they bypass the tunnel.
    override fun protect(fd: Long): Boolean = protect(fd.toInt())

    // Normalizes the config and resolves server names; on any failure the raw config is used.
    private fun prepareConfig(raw: String): String {
        // Normalizes the config and keeps a copy before name resolution, so reconnects resolve
        // again from names. If anything fails, only the exception type is logged and the raw text
        // is used.
        return try {
            val root = JSONObject(raw)
            normalizeObservatory(root)
            normalizeStats(root)
            ServerAddresses.useCacheIn(this, ServerAddresses.CacheOwner.SERVICE)
            unresolvedConfig = root.toString()
            ServerAddresses.resolveIn(root, ServerAddresses.forConnect) { LamaCoreEvents.postLog(it) }
            root.toString()
        } catch (e: Exception) {
            // Only the type is logged: the message may quote the config.
            LamaCoreEvents.postLog("prepareConfig skipped: ${e.javaClass.simpleName}")
            raw
        }
    }

    // Converts burstObservatory {subjectSelector, pingConfig:{destination, interval}} into
    // a probing observatory {subjectSelector, probeUrl, probeInterval}, unless one exists.
    @Throws(JSONException::class)
    private fun normalizeObservatory(root: JSONObject) {
        val burst = root.optJSONObject("burstObservatory") ?: return
        root.remove("burstObservatory")
        if (root.has("observatory")) return
        val obs = JSONObject()
        val selector = burst.optJSONArray("subjectSelector")
        obs.put("subjectSelector", selector ?: JSONArray())
        obs.put("probeInterval", observatoryInterval(null))
        obs.put("enableConcurrency", true)
        burst.optJSONObject("pingConfig")?.also { ping ->
            ping.optString("destination").takeIf { it.isNotEmpty() }
                ?.let { obs.put("probeUrl", it) }
            obs.put("probeInterval", observatoryInterval(ping.optString("interval")))
        }
        root.put("observatory", obs)
        LamaCoreEvents.postLog("converted burstObservatory -> probing observatory")
    }

    // Go duration string ("10m", "1h30m") → "<n>s"; 60 s by default, at least 10 s.
    private fun observatoryInterval(go: String?): String {
        val sec = parseDurationSeconds(go.orEmpty())
        val sane = if (sec == null || sec <= 0) null else sec
        val clamped = maxOf(sane ?: 60.0, 10.0)
        return "${clamped.toLong()}s"
    }

    private fun parseDurationSeconds(text: String): Double? {
        // The text must consist only of number-unit tokens: if anything is left after removing
        // them, the result is null. Example: "1.5h" gives 5400.0, while "-1s" or "10 s" give null.
        // "ms" is listed before "m", so "5ms" is read as milliseconds.
        val token = Regex("""(\d+(?:\.\d+)?)(ns|us|µs|ms|s|m|h)""")
        if (text.isEmpty() || token.replace(text, "").isNotEmpty()) return null
        var seconds = 0.0
        for (m in token.findAll(text)) {
            val value = m.groupValues[1].toDouble()
            seconds +=
                when (m.groupValues[2]) {
                    "h" -> value * 3600
                    "m" -> value * 60
                    "s" -> value
                    "ms" -> value / 1000
                    "us", "µs" -> value / 1_000_000
                    else -> value / 1_000_000_000
                }
        }
        return seconds
    }

    // Enables the stats the traffic counters and watchdogs read.
    @Throws(JSONException::class)
    private fun normalizeStats(root: JSONObject) {
        // Adds the stats object and the four counters to policy.system only where they are
        // missing; values already set are kept.
        if (!root.has("stats")) root.put("stats", JSONObject())
        val policy = root.optJSONObject("policy") ?: JSONObject().also { root.put("policy", it) }
        val system = policy.optJSONObject("system") ?: JSONObject().also { policy.put("system", it) }
        if (!system.has("statsOutboundUplink")) system.put("statsOutboundUplink", true)
        if (!system.has("statsOutboundDownlink")) system.put("statsOutboundDownlink", true)
        if (!system.has("statsInboundUplink")) system.put("statsInboundUplink", true)
        if (!system.has("statsInboundDownlink")) system.put("statsInboundDownlink", true)
    }

    // The tunnel reaches Xray only through a single local SOCKS inbound with credentials.
    private fun withLocalSocks(cfg: String, socks: LocalSocks): String {
        // Also applies XrayLog.silence. If parsing fails, the config goes to Xray unchanged.
        return try {
            val root = JSONObject(cfg)
            normalizeSocksInbound(root, socks)
            XrayLog.silence(root)
            root.toString()
        } catch (_: Exception) {
            cfg
        }
    }

    @Throws(JSONException::class)
    private fun normalizeSocksInbound(root: JSONObject, socks: LocalSocks) {
        // The first SOCKS inbound keeps its other fields; one is made from the canonical form when
        // none exists. It is bound to loopback on the given port with password auth for the one
        // account, and every other inbound is dropped. Example: inbounds [socks, http] end up as
        // [socks].
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        val socksInbound =
            (0 until inbounds.length())
                .mapNotNull { inbounds.optJSONObject(it) }
                .firstOrNull { it.optString("protocol") == "socks" }
                ?: canonicalSocksInbound()
        val settings = socksInbound.optJSONObject("settings") ?: JSONObject().also { socksInbound.put("settings", it) }
        if (socksInbound.optString("tag").isEmpty()) socksInbound.put("tag", SOCKS_TAG)
        socksInbound.put("listen", "127.0.0.1").put("port", socks.port)
        settings.put("udp", true).put("auth", "password")
            .put("accounts", JSONArray().put(JSONObject().put("user", socks.user).put("pass", socks.pass)))
        root.put("inbounds", JSONArray().put(socksInbound))
    }

    @Throws(JSONException::class)
    private fun canonicalSocksInbound(): JSONObject =
        JSONObject().put("protocol", "socks").put("tag", SOCKS_TAG).put("settings", JSONObject())
            .put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))

    override fun onCreate() {
        super.onCreate()
        CrashPrints.install(this, "vpn")
        notifier = SessionNotifier(this, appLabel, SessionNotifier.takeOngoingId())
        notificationSync =
            NotificationSync(
                { SystemClock.elapsedRealtime() },
                { ms: Long, tick: () -> Unit ->
                    mainHandler.postDelayed(
                        { tick() },
                        ms
                    )
                },
                { notifier.shownState() },
                { key: String -> notifier.showOngoing(key) },
            )
        // Installed at creation. onDestroy clears it only while it is still this instance's
        // observer.
        LamaCoreEvents.statusObserver = statusObserver
        LamaCoreEvents.startOver()
        sessionBinder = SessionBinder(sessionForApp)
        registerWakeReceiver()
        // Closes start records of a process that was killed.
        summaryWriter.later { startLog.closeKilled(ServiceStartLog.PROCESS) }
    }

    /**
     * Screen-on and unlock run an expiry check, in case the deadline passed while the timers were
     * held off.
     */
    private val wakeReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent?) {
                mainHandler.post { checkExpiry("screen") }
            }
        }

    /**
     * Lazy, so it is built on first use. It pairs a main-handler delay with an elapsed-realtime
     * wakeup alarm.
     */
    private val expiryTimer by lazy {
        ExpiryTimer(
            { SystemClock.elapsedRealtime() },
            { ms: Long -> mainHandler.postDelayed(expiryDue, ms); Unit },
            { mainHandler.removeCallbacks(expiryDue); Unit },
            ::setExpiryAlarm,
            ::cancelExpiryAlarm,
        )
    }
    /**
     * Request code 0 with FLAG_UPDATE_CURRENT refers to the same alarm each time, so arming it
     * again replaces the previous one. The intent is limited to this package.
     */
    private val expiryAlarmIntent by lazy {
        PendingIntent.getBroadcast(
            this,
            0,
            Intent(ACTION_EXPIRY_ALARM).setPackage(packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }
    private var expiryAlarmReceiverOn = false
    private var expiryHold: BroadcastReceiver.PendingResult? = null
    private val expiryHoldTimeout = Runnable { releaseExpiryHold() }
    // Keeps the broadcast alive while an expiry probe runs.
    private val expiryAlarmReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Any earlier hold is released before a new one is taken, so at most one is open.
                // If checkExpiry did not start a probe, the hold is released at once; otherwise
                // the probe's verdict or the 15 s timeout releases it.
                if (intent?.action != ACTION_EXPIRY_ALARM) return
                releaseExpiryHold()
                expiryHold = goAsync()
                mainHandler.postDelayed(expiryHoldTimeout, EXPIRY_HOLD_MS)
                checkExpiry("alarm")
                if (!expiryProbing) releaseExpiryHold()
            }
        }

    private val pathListener =
        object : NetworkMonitor.Listener {
            // Runs on the main thread. It records the path, points the VPN at the new underlying
            // network (none when lost) and restarts the no-answer hold's count. With the core up
            // it holds the connected state; the traffic check itself starts in onPathSettled.
            override fun onPath(network: Network?, transport: String) {
                pathKnown = true
                pathNetwork = network
                setUnderlyingNetworks(network?.let { arrayOf(it) })
                LamaCoreEvents.postLog("network: path → $transport")
                noAnswer.forget()
                if (!coreUp && !stopping && !terminal) showSessionState()
                if (!coreUp || stopping || terminal) {
                    return
                }
                // Hold the connected state until traffic is seen on the new path.
                pathHeld = true
                if (network == null) {
                    report(
                        "reconnecting",
                        Phase.WAITING_NETWORK,
                        "network lost",
                        message = PATH_WAITING,
                    )
                } else {
                    report("reconnecting", Phase.VERIFYING, PATH_MOVED, message = PATH_MOVED)
                }
            }

            override fun onPathSettled(network: Network?, moved: Boolean, transport: String) {
                // A lost network is handled in onPath; here only settled, non-null paths count.
                if (network == null || stopping || terminal) return
                mainHandler.post { checkExpiry("network") }
                val became = NetworkMonitor.kindOf(transport)
                val was = settledKind
                settledKind = became
                // A reconnect loop waiting for a network tries again at once.
                if (networkWaiter.networkCame()) {
                    retry.networkChanged(was, became, true)
                    LamaCoreEvents.postLog("network: $transport — trying now")
                    reconnectHandler.post { scheduleReconnect(now = true) }
                    return
                }
                // The core is down and the path moved: RetrySchedule decides whether to try at
                // once. The coreStarts snapshot drops the attempt if the core came up or another
                // start ran before the post runs.
                if (moved && desired && retry.networkChanged(was, became, !coreUp)) {
                    LamaCoreEvents.postLog("network: settled on $transport, core down — trying now")
                    val gen = coreStarts
                    reconnectHandler.post {
                        if (coreUp || coreStarts != gen) return@post
                        scheduleReconnect(now = true)
                    }
                    return
                }
                // Otherwise the core is up and a new path check starts. Connections are reset on
                // the reconnect thread, the traffic check starts on the main thread only if the
                // hold still belongs to this network, and names are then resolved again for the
                // moved path.
                pathCheckGen++
                val gen = pathCheckGen
                reconnectHandler.post {
                    // On a moved path, connections bound to the old one are reset.
                    if (moved && !stopping && !terminal) {
                        val reset = try { Libcore.resetConnections() } catch (_: Throwable) { -1L }
                        LamaCoreEvents.postLog("network: settled on $transport, reset $reset connections")
                    }
                    val since = SystemClock.elapsedRealtime()
                    mainHandler.post {
                        if (gen == pathCheckGen && pathHeld && pathNetwork == network) checkPathTraffic(network, gen, since)
                    }
                    if (moved && !stopping && !terminal) reresolveServers()
                }
            }
        }

    private val sessionForApp =
        object : SessionBinder.Session {
            // null while no stats loop runs.
            override fun trafficTotals(): LongArray? =
                if (statsTimer != null) longArrayOf(trafficUp.get(), trafficDown.get()) else null

            override fun setDeadline(elapsed: Long?) {
                // Applied on the main thread, like a deadline given with a connect.
                mainHandler.post { applyDeadline(elapsed) }
            }

            // Returns null on success or the error text; the server tag is updated only after
            // Libcore accepted the selection, and an empty tag clears it.
            override fun selectOutbound(tag: String): String? =
                try {
                    Libcore.selectOutbound(tag)
                    LamaCoreEvents.updateServerTag(tag.ifEmpty { null })
                    null
                } catch (e: Exception) {
                    e.message ?: e.javaClass.simpleName
                }

            override fun forgetSaved() { SavedSession.forget(this@TorreZoService) }
        }

    /**
     * Starts as DISCONNECTED, so the first report logs a transition.
     */
    @Volatile private var reportedPhase = Phase.DISCONNECTED
    /**
     * Clocks for elapsed and wall time, plus the peak memory reader, used in session summaries.
     */
    private val summaryBook = SessionSummaryBook(
        { SystemClock.elapsedRealtime() },
        { System.currentTimeMillis() },
        ProcessMemory::peakRssKb,
    )
    /**
     * Kept as a Lazy so that onDestroy can check isInitialized before closing.
     */
    private val summaryWriterLazy = lazy {
        SessionSummaryWriter(SessionSummaryQueue(File(noBackupFilesDir, SessionSummaryQueue.DIR)))
    }
    /**
     * Records service starts against this process's tag; writeStarts persists its entries through
     * the summary writer.
     */
    private val startBook = ServiceStartBook(
        { SystemClock.elapsedRealtime() },
        { System.currentTimeMillis() },
        ServiceStartLog.PROCESS,
    )
    private val startLog by lazy { ServiceStartLog(File(noBackupFilesDir, ServiceStartLog.DIR)) }
    private val summaryWriter get() = summaryWriterLazy.value
}
