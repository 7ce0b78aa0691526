/*
 * Sends Android Auto telemetry to Logcat and Bugsnag. Metadata, breadcrumbs and events each pass
 * through withPlaybackDefaults and then sanitize before being filed under the "android_auto"
 * section. Every warn and info overload, and the message-based notify, ends in the Throwable-based
 * notify. There, warnings with a throttle key are rate-limited through a shared concurrent map.
 * Breadcrumbs and notifications are logged before the isStarted check, so they still reach Logcat
 * when Bugsnag is not running.
 */
package lormevik.dev.tradyo

import android.net.Uri
import android.util.Log
import com.bugsnag.android.BreadcrumbType
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Severity
import java.util.concurrent.ConcurrentHashMap

/**
 * Bugsnag telemetry facade for Android Auto.
 *
 * Every Bugsnag API call is guarded with [Bugsnag.isStarted].
 */
object AutoBugsnag {
    private const val LOG_TAG = "AutoBugsnag"
    private const val SECTION = "android_auto"
    private const val WARNING_THROTTLE_MS = 30_000L

    /**
     * Maps "context:throttleKey" to the time in milliseconds of the last attempt for that key, and
     * is shared across threads.
     */
    private val warningThrottleRegistry = ConcurrentHashMap<String, Long>()

    /**
     * The values are fixed, and nothing is recorded if Bugsnag has not started, because
     * addMetadata returns early.
     */
    fun configureAppMetadata() {
        addMetadata(
            mapOf(
                "enabled" to true,
                "buildType" to "release",
                "versionName" to "1.2.0",
                "versionCode" to 3,
            )
        )
    }

    fun addMetadata(metadata: Map<String, Any?>) {
        if (!Bugsnag.isStarted()) return
        Bugsnag.addMetadata(SECTION, sanitize(withPlaybackDefaults(metadata)))
    }

    fun breadcrumb(
        message: String,
        metadata: Map<String, Any?> = emptyMap(),
        type: BreadcrumbType = BreadcrumbType.STATE,
    ) {
        Log.d(LOG_TAG, "$message ${if (metadata.isEmpty()) "" else metadata}")
        if (!Bugsnag.isStarted()) return
        Bugsnag.leaveBreadcrumb(message, sanitize(withPlaybackDefaults(metadata)), type)
    }

    fun notify(
        error: Throwable,
        context: String,
        metadata: Map<String, Any?> = emptyMap(),
        severity: Severity = Severity.ERROR,
        throttleKey: String? = null,
    ) {
        Log.e(LOG_TAG, "$context: ${error.message}", error)
        if (!Bugsnag.isStarted()) return

        // Only WARNING events that have a key are throttled, so ERROR and INFO events are always
        // sent.
        if (severity == Severity.WARNING && throttleKey != null) {
            // For example, context "player" and key "timeout" give "player:timeout", so the same
            // key under another context is throttled separately.
            val registryKey = "$context:$throttleKey"
            if (shouldThrottleWarning(registryKey)) return
        }

        val payload = sanitize(withPlaybackDefaults(metadata))
        // The callback returns true, so the event is always sent, and context, severity and
        // payload apply to this event only.
        Bugsnag.notify(error) { event ->
            event.context = context
            event.severity = severity
            event.addMetadata(SECTION, payload)
            true
        }
    }

    fun notify(
        message: String,
        context: String,
        metadata: Map<String, Any?> = emptyMap(),
        severity: Severity = Severity.ERROR,
        throttleKey: String? = null,
    ) {
        // The exception's stack trace is captured here.
        notify(IllegalStateException(message), context, metadata, severity, throttleKey)
    }

    fun warn(
        message: String,
        context: String,
        metadata: Map<String, Any?> = emptyMap(),
        throttleKey: String,
    ) {
        notify(message, context, metadata, Severity.WARNING, throttleKey)
    }

    fun warn(
        error: Throwable,
        context: String,
        metadata: Map<String, Any?> = emptyMap(),
        throttleKey: String,
    ) {
        notify(error, context, metadata, Severity.WARNING, throttleKey)
    }

    fun info(
        message: String,
        context: String,
        metadata: Map<String, Any?> = emptyMap(),
        throttleKey: String,
    ) {
        notify(message, context, metadata, Severity.INFO, throttleKey)
    }

    private fun shouldThrottleWarning(key: String): Boolean {
        val now = System.currentTimeMillis()
        // put stores now even for suppressed attempts, so the 30 s window restarts on each call:
        // calls at 0, 20 and 40 s send only the first.
        val previous = warningThrottleRegistry.put(key, now)
        if (previous != null && (now - previous) < WARNING_THROTTLE_MS) return true

        // Prune stale entries once the registry grows large.
        if (warningThrottleRegistry.size > 300) {
            // Entries older than 60 s are already outside the 30 s window, so removing them never
            // changes a throttling decision.
            val cutoff = now - 60_000L
            warningThrottleRegistry.entries
                .filter { it.value < cutoff }
                .map { it.key }
                .forEach { warningThrottleRegistry.remove(it) }
        }
        return false
    }

    private fun withPlaybackDefaults(metadata: Map<String, Any?>): MutableMap<String, Any?> {
        val out = metadata.toMutableMap()
        // Caller values win, but Java's putIfAbsent also replaces a key explicitly mapped to null.
        out.putIfAbsent("surface", "android_auto")
        out.putIfAbsent("owner", "unknown")
        out.putIfAbsent("playbackSessionId", "unknown")
        out.putIfAbsent("syncId", "none")
        out.putIfAbsent("stationId", "none")
        out.putIfAbsent("reason", "none")
        out.putIfAbsent("currentState", "unknown")
        out.putIfAbsent("commandSource", "unknown")

        // A non-blank string URL is replaced by its host and a path cut to 160 characters,
        // dropping any query. A missing host yields "invalid".
        val streamUrl = out["streamUrl"] as? String
        if (!streamUrl.isNullOrBlank()) {
            val uri = runCatching { Uri.parse(streamUrl) }.getOrNull()
            out["streamHost"] = uri?.host ?: "invalid"
            out["streamPath"] = uri?.path?.take(160) ?: "invalid"
            out.remove("streamUrl")
        }

        return out
    }

    private fun sanitize(metadata: Map<String, Any?>): Map<String, Any?> {
        val out = mutableMapOf<String, Any?>()
        metadata.forEach { (key, value) ->
            out[key] = when (value) {
                null -> "null"
                is String, is Number, is Boolean -> value
                else -> value.toString()
            }
        }
        return out
    }
}
