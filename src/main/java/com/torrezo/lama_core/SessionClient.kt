package com.torrezo.lama_core

import android.app.ActivityManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.RemoteException
import java.net.Socket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import libcore.Libcore
import libcore.Protector

/**
 * The UI's way to talk to the session: a binding to the VPN service.
 */
object SessionClient : Protector {

    interface Consumer {
        fun onLog(line: String)
        fun onStatus(status: Map<String, Any?>)
    }

    private const val LAST_WORD_GRACE_MS = 300L
    private const val NOT_RUNNING = "not running"

    private lateinit var context: Context

    private val main = Handler(Looper.getMainLooper())
    private val consumers = mutableListOf<Consumer>()

    private val probeProtectorSet = AtomicBoolean(false)

    // Lets the core keep its own sockets off our tunnel; registered once.
    fun protectProbes() {
        // compareAndSet keeps concurrent callers from registering twice.
        if (probeProtectorSet.compareAndSet(false, true)) {
            Libcore.registerProtector(this)
        }
    }

    /** Whether the active network is our own VPN. */
    fun tunnelUp(): Boolean = ownVpnUp()

    private val netd = VpnService()
    override fun protect(fd: Long): Boolean = keptOffTunnel { netd.protect(fd.toInt()) }
    fun protect(socket: Socket): Boolean = keptOffTunnel { netd.protect(socket) }

    // A socket counts as kept off the tunnel if netd protected it, or if our
    // tunnel isn't up to catch it.
    private inline fun keptOffTunnel(protect: () -> Boolean): Boolean {
        // A protect call that throws is treated as not protected.
        val protected = try { protect() } catch (t: RuntimeException) { false }
        return protected || !ownVpnUp()
    }

    // Upload and download totals, or null when the service has none or
    // cannot be reached.
    fun trafficTotals(): LongArray? {
        val binder = session ?: return null
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(SessionLink.DESCRIPTOR)
            binder.transact(SessionLink.TRAFFIC, data, reply, 0)
            // Reply layout is a flag int then two longs; both longs are read even when the flag is
            // 0, e.g. (1, 10, 20) gives [10, 20] and (0, 0, 0) gives null.
            val known = reply.readInt() == 1
            val up = reply.readLong()
            val down = reply.readLong()
            if (known) longArrayOf(up, down) else null
        } catch (e: RemoteException) {
            null
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    // Asks the service to select the outbound and returns its answer, or
    // NOT_RUNNING while the line is down.
    fun selectOutbound(tag: String): String? {
        val binder = session ?: return NOT_RUNNING
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(SessionLink.DESCRIPTOR)
            data.writeString(tag)
            binder.transact(SessionLink.SELECT_OUTBOUND, data, reply, 0)
            reply.readString()
        } catch (e: RemoteException) {
            // A failed call reads as NOT_RUNNING; a reached service may still answer null.
            NOT_RUNNING
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

    // Ownership is decided by VpnOwnership; its fallback says yes unless the
    // system lists our service and none of its records is alive.
    private fun ownVpnUp(): Boolean {
        val active = try {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
            // With no active network, the capabilities are null and the answer is false.
            cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        } catch (t: RuntimeException) { return false }
        if (!active.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false
        return VpnOwnership.isOurs(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) active.ownerUid else null,
            android.os.Process.myUid(),
        ) {
            // When the running services cannot be listed, ownership is assumed.
            serviceRecords()?.any { it.alive } ?: true
        }
    }

    // The connect deadline, relayed to the service whenever a line is open.
    fun deadlineForConnect(): Long? = deadlines.current()
    fun clearDeadline() = deadlines.clear()
    fun setDeadline(elapsed: Long?) = deadlines.set(elapsed)

    private fun sendDeadline(binder: IBinder, elapsed: Long?) {
        call(binder, SessionLink.SET_DEADLINE, Unit, {
            // The long is always written, with 0 standing in for null, so the service reads a
            // fixed layout and the flag alone says whether a deadline is set.
            writeInt(if (elapsed != null) 1 else 0)
            writeLong(elapsed ?: 0L)
        }) { readInt() }
    }

    // Lets the service forget the saved session; when it can't, it is
    // forgotten here.
    fun forgetSaved(context: Context) {
        clearDeadline()
        val binder = session
        // The local copy is forgotten when there is no line, the call fails, or the service
        // answers anything but 1.
        if (binder != null && call(binder, SessionLink.FORGET, false) { readInt() == 1 }) return
        SavedSession.forget(context)
    }

    @Volatile
    private var session: IBinder? = null

    private class Connection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) = connected(this, service)
        override fun onServiceDisconnected(name: ComponentName?) = lost(this)
        override fun onBindingDied(name: ComponentName?) = lost(this)
    }
    private var connection: Connection? = null

    // The last status relayed from the service.
    private val status = RelayedStatus()

    // Deadlines are sent to the service off the main thread, one at a time.
    private val deadlineQueue: ExecutorService =
        Executors.newSingleThreadExecutor { Thread(it, "lama-deadline") }
    private val deadlines = DeadlineRelay(
        { deadlineQueue.execute(it) },
        { session?.let { binder -> sendDeadline(binder, it) } },
    )

    private val listener = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                SessionLink.ON_STATUS -> {
                    data.enforceInterface(SessionLink.LISTENER_DESCRIPTOR)
                    val next = SessionLink.readStatus(data)
                    // Binder calls arrive on a pool thread; consumers run on
                    // the main thread.
                    main.post { deliver(next) }
                }
                SessionLink.ON_LOG -> {
                    data.enforceInterface(SessionLink.LISTENER_DESCRIPTOR)
                    // A null log line is dropped, but the call still counts as handled.
                    val line = data.readString() ?: return true
                    main.post { consumers.forEach { it.onLog(line) } }
                }
                SessionLink.ON_APP_DOOR -> {
                    data.enforceInterface(SessionLink.LISTENER_DESCRIPTOR)
                    // Unlike status and log lines, this runs directly on the binder pool thread,
                    // not posted to the main thread.
                    AppTransports.coreDoorChanged(data.readString())
                }
                else -> return super.onTransact(code, data, reply, flags)
            }
            return true
        }
    }

    // Log lines journaled in this process reach the consumers too.
    private val localJournal = object : LamaCoreEvents.Listener {
        override fun onLog(line: String) = consumers.forEach { it.onLog(line) }
    }

    val lastStatus: Map<String, Any?>? get() = status.last

    fun attach(context: Context, consumer: Consumer) {
        // Only the first attach binds and stores the application context; connection stays
        // non-null afterwards because loss rebinds at once.
        if (connection == null) {
            this.context = context.applicationContext
            LamaCoreEvents.listen(localJournal)
            bind()
            dismissLeftoverAtOpen()
        }
        // Attaching the same consumer twice delivers to it twice; each detach removes one
        // occurrence.
        consumers += consumer
    }

    fun detach(consumer: Consumer) {
        consumers -= consumer
    }

    private fun bind() {
        val c = Connection()
        connection = c
        val intent = Intent(context, TorreZoService::class.java).setAction(SessionLink.ACTION_BIND)
        try {
            // Flags 0 omit BIND_AUTO_CREATE, so binding never starts the service;
            // onServiceConnected only fires while it is already running.
            context.bindService(intent, c, 0)
        } catch (e: SecurityException) {
            // Not allowed to bind; stay unbound.
        }
    }

    // A stale connection may still complete binding after the service has
    // been replaced; it must never take the place of the live one.
    private fun connected(from: Connection, service: IBinder?) {
        if (from !== connection || service == null) return
        session = service
        subscribe(service)
        // The deadline is relayed only after the listener is subscribed.
        deadlines.lineOpened()
    }

    private fun lost(gone: Connection) {
        if (gone !== connection) return
        session = null
        AppTransports.coreDoorChanged(null)
        // Consumers hear that the service is gone only if no new line has
        // opened within the grace.
        main.postDelayed({
            // serviceGone may return null, in which case nothing is delivered.
            if (session == null) status.serviceGone()?.let { deliver(it) }
        }, LAST_WORD_GRACE_MS)
        try {
            context.unbindService(gone)
        } catch (e: IllegalArgumentException) {
            // Already unbound.
        }
        // The dead connection is unbound before a fresh one is made, and connection already points
        // at the new one before any callback can arrive, so the old one's late callbacks are
        // ignored.
        bind()
        dismissLeftoverSoon()
    }

    private const val LEFTOVER_GRACE_MS = 5_000L

    // After the grace, with the line still down and the VPN notification
    // still shown, drops the notification unless the system still lists
    // the service.
    private fun dismissLeftoverSoon() {
        main.postDelayed({
            if (session != null || !ongoingNotificationShown()) return@postDelayed
            val records = serviceRecords()
            // When the running services cannot be listed, the notification is left alone too.
            if (records != null && LeftoverNotification.speaksForNoService(records)) dropLeftover()
            else LamaCoreEvents.postLog(
                "session: VPN notification without the line, but the system lists the service → left alone"
            )
        }, LEFTOVER_GRACE_MS)
    }

    // Checks for a leftover VPN notification when the first UI attaches.
    private fun dismissLeftoverAtOpen() {
        when (LeftoverNotification.atLineOpen(
            ongoingNotificationShown(),
            session != null,
            ownVpnUp(),
            serviceRecords(),
        )) {
            LeftoverCheck.DISMISS_NOW -> dropLeftover()
            LeftoverCheck.RECHECK_LATER -> dismissLeftoverSoon()
            LeftoverCheck.NOTHING -> Unit
        }
    }

    private fun dropLeftover() {
        LamaCoreEvents.postLog("session: no service behind the VPN notification → dropping its record")
        try { context.stopService(Intent(context, TorreZoService::class.java)) }
        catch (t: RuntimeException) { /* the notifications are cancelled regardless */ }
        SessionNotifier.ONGOING_IDS.forEach { notifications()?.cancel(it) }
    }

    private fun serviceRecords(): List<ServiceRecordSeen>? = try {
        // Int.MAX_VALUE puts no cap on the count, so our service is never cut off the list.
        context.getSystemService(ActivityManager::class.java)
            ?.getRunningServices(Int.MAX_VALUE)
            ?.filter { it.service?.className == TorreZoService::class.java.name }
            ?.map { ServiceRecordSeen(it.pid, it.restarting) }
    } catch (t: RuntimeException) { null }

    // Whether one of the session's ongoing notifications is on screen.
    private fun ongoingNotificationShown(): Boolean = try {
        // Any failure to read the active notifications counts as none shown.
        notifications()?.activeNotifications?.any { it.id in SessionNotifier.ONGOING_IDS }
    } catch (t: RuntimeException) { null } ?: false

    private fun notifications(): NotificationManager? =
        context.getSystemService(NotificationManager::class.java)

    private fun subscribe(binder: IBinder) {
        val data = Parcel.obtain()
        try {
            data.writeInterfaceToken(SessionLink.DESCRIPTOR)
            data.writeStrongBinder(listener)
            // One-way, so no reply parcel is needed and the call does not wait for the service.
            binder.transact(SessionLink.SUBSCRIBE, data, null, IBinder.FLAG_ONEWAY)
        } catch (e: RemoteException) {
            // The service is dying; its death will be observed next.
        } finally {
            data.recycle()
        }
    }

    private fun deliver(next: Map<String, Any?>) {
        // The deadline relay sees the outcome before the status is stored and consumers are told.
        deadlines.onOutcome(next["outcome"] as String?)
        status.received(next)
        consumers.forEach { it.onStatus(next) }
        AppTransports.statusChanged()
    }

    // One round trip to the session; `failed` is returned when the service
    // cannot be reached.
    private inline fun <T> call(
        binder: IBinder,
        code: Int,
        failed: T,
        write: Parcel.() -> Unit = {},
        read: Parcel.() -> T,
    ): T {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        return try {
            data.writeInterfaceToken(SessionLink.DESCRIPTOR)
            data.write()
            binder.transact(code, data, reply, 0)
            reply.read()
        } catch (e: RemoteException) {
            failed
        } finally {
            reply.recycle()
            data.recycle()
        }
    }

}
