package com.torrezo.lama_core

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Joins the core to the Dart side: the `lama_core` method channel and the `lama_core/events`
 * stream of status, log and transport events. Replies are made on the main thread; probes and
 * file work run on a worker.
 */
class LamaCorePlugin : FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {

    private lateinit var context: Context
    private var methods: MethodChannel? = null
    private var events: EventChannel? = null
    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "lama-plugin") }
    private val traffic = TrafficDeltas()

    // The sink's listeners while Dart listens; null otherwise.
    private var consumer: SessionClient.Consumer? = null
    private var transports: AppTransports.Listener? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        CrashPrints.install(context, "main")
        AppTransports.attach(context)
        methods = MethodChannel(binding.binaryMessenger, CHANNEL).also { it.setMethodCallHandler(this) }
        events = EventChannel(binding.binaryMessenger, EVENTS).also { it.setStreamHandler(this) }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methods?.setMethodCallHandler(null)
        events?.setStreamHandler(null)
        onCancel(null)
        methods = null
        events = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "connect" -> {
                val intent = serviceIntent(TorreZoService.ACTION_CONNECT)
                    .putExtra(TorreZoService.EXTRA_CONFIG, call.argument<String>("config"))
                call.argument<Number>("session")?.let { intent.putExtra(TorreZoService.EXTRA_SESSION, it.toLong()) }
                // The service reads a deadline only when the extra is present.
                SessionClient.deadlineForConnect()?.let { intent.putExtra(TorreZoService.EXTRA_DEADLINE, it) }
                startService(intent)
                result.success(null)
            }
            "disconnect" -> {
                startService(
                    serviceIntent(TorreZoService.ACTION_DISCONNECT)
                        .putExtra(TorreZoService.EXTRA_REASON, call.argument<String>("reason")),
                )
                result.success(null)
            }
            "setDeadline" -> {
                SessionClient.setDeadline(call.argument<Number>("elapsed")?.toLong())
                result.success(null)
            }
            "selectOutbound" -> {
                // Null when selected, otherwise the service's error text.
                val tag = call.argument<String>("tag").orEmpty()
                off(result) { SessionClient.selectOutbound(tag) }
            }
            "traffic" -> result.success(traffic.next(SessionClient.trafficTotals()))
            "forgetSaved" -> {
                SessionClient.forgetSaved(context)
                result.success(null)
            }
            "status" -> result.success(SessionClient.lastStatus)
            "measureLatency" -> {
                val host = call.argument<String>("host").orEmpty()
                val port = call.argument<Number>("port")?.toInt() ?: 0
                val timeoutMs = call.argument<Number>("timeoutMs")?.toInt() ?: 0
                off(result) {
                    SessionClient.protectProbes()
                    ServerAddresses.useCacheIn(context, ServerAddresses.CacheOwner.PROBES)
                    LatencyProbe.measure(host, port, timeoutMs, SessionClient.tunnelUp())
                }
            }
            "refreshGeo" -> {
                val mode = call.argument<String>("mode").orEmpty()
                val bases = call.argument<List<String>>("bases").orEmpty()
                val meteredAfterDays = call.argument<Number>("meteredAfterDays")?.toInt() ?: 0
                val trusted = call.argument<List<String>>("trustedHosts").orEmpty()
                val request = GeoRequest.of(mode, bases, meteredAfterDays, trusted)
                if (request == null) {
                    result.error(GeoRequest.refusal(mode, bases, meteredAfterDays, trusted) ?: "malformed", null, null)
                    return
                }
                // The path the download takes: through our tunnel or straight out.
                GeoAssets.refresh(context, request, { if (SessionClient.tunnelUp()) "tunnel" else "direct" }) { outcome ->
                    main.post { result.success(outcome.name.lowercase(Locale.ROOT)) }
                }
            }
            "setTrustedHosts" -> {
                AppTransports.setTrustedHosts(call.argument<List<String>>("hosts").orEmpty())
                result.success(null)
            }
            "takeSummaries" -> {
                val known = call.argument<List<String>>("knownTags").orEmpty().toSet()
                off(result) {
                    SessionSummaryQueue(File(context.noBackupFilesDir, SessionSummaryQueue.DIR)).take()
                        .map { channelValue(withKnownTags(it, known)) }
                }
            }
            "takeStarts" -> off(result) { startLog().closed().map { channelValue(it) } }
            "forgetStarts" -> {
                val ids = call.argument<List<String>>("ids").orEmpty()
                off(result) { startLog().remove(ids) }
            }
            "goCrashTraces" -> off(result) {
                CrashPrints.lastGoCrashTraces(context).map {
                    mapOf("process" to it.process, "at" to it.at, "print" to it.print, "text" to it.text)
                }
            }
            "dismissNotice" -> {
                SessionNotifier.dismissNotice(context)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        val sink = events ?: return
        onCancel(null)
        // Log lines of this process may come from any thread; the sink is fed on the main thread.
        val statusConsumer = object : SessionClient.Consumer {
            override fun onLog(line: String) = send(sink, mapOf("type" to "log", "line" to line))
            override fun onStatus(status: Map<String, Any?>) = send(sink, mapOf("type" to "status") + status)
        }
        val transportListener = object : AppTransports.Listener {
            override fun onAppTransport(transport: Map<String, Any?>) =
                send(sink, mapOf("type" to "transport") + transport)
        }
        consumer = statusConsumer
        transports = transportListener
        SessionClient.attach(context, statusConsumer)
        AppTransports.listen(transportListener)
    }

    override fun onCancel(arguments: Any?) {
        consumer?.let { SessionClient.detach(it) }
        transports?.let { AppTransports.unlisten(it) }
        consumer = null
        transports = null
    }

    private fun send(sink: EventChannel.EventSink, event: Map<String, Any?>) {
        main.post { sink.success(event) }
    }

    // Runs the work on the worker and answers its value (Unit as null), or what it threw, on the
    // main thread.
    private fun off(result: MethodChannel.Result, work: () -> Any?) {
        worker.execute {
            try {
                val value = work().takeUnless { it == Unit }
                main.post { result.success(value) }
            } catch (e: Exception) {
                main.post { result.error(e.javaClass.simpleName, e.message, null) }
            }
        }
    }

    private fun serviceIntent(action: String) = Intent(context, TorreZoService::class.java).setAction(action)

    // Every start enters the foreground, so the service is started as a foreground service.
    private fun startService(intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }

    private fun startLog() = ServiceStartLog(File(context.noBackupFilesDir, ServiceStartLog.DIR))

    private companion object {
        const val CHANNEL = "lama_core"
        const val EVENTS = "lama_core/events"
    }
}
