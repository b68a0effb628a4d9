package app.sessions

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * A SessionConfigSource that ingests configurations from AndroidManifest metadata
 *
 * Config is initialized at construction time
 *
 * @constructor Creates a SessionConfigSource with values that are set by the 'firebase_sessions_*' metadata keys in
 * the manifest
 */
internal class SessionsMetadataConfig(context: Context) : SessionConfigSource {
    companion object {
        private const val ENABLED_KEY = "firebase_sessions_enabled"
        private const val SESSION_RESTART_TIMEOUT_KEY = "firebase_sessions_sessions_restart_timeout"
        private const val SAMPLING_RATE_KEY = "firebase_sessions_sampling_rate"
    }

    /**
     * A missing metadata bundle is treated as empty, so every getter below returns null.
     */
    private val metaData: Bundle = context.packageManager.getApplicationInfo(
        context.packageName,
        PackageManager.GET_META_DATA,
    ).metaData ?: Bundle.EMPTY

    /**
     * Null means the key is absent, letting a caller tell "not set" apart from false.
     */
    override fun isSessionsEnabled(): Boolean? {
        return if (metaData.containsKey(ENABLED_KEY)) {
            metaData.getBoolean(ENABLED_KEY)
        } else {
            null
        }
    }

    override fun getSessionRestartTimeout(): Duration? {
        return if (metaData.containsKey(SESSION_RESTART_TIMEOUT_KEY)) {
            // The manifest value is read as a whole number of seconds, so 1800 becomes 30 minutes.
            metaData.getInt(SESSION_RESTART_TIMEOUT_KEY).toDuration(DurationUnit.SECONDS)
        } else {
            null
        }
    }

    override fun getSamplingRate(): Double? {
        return if (metaData.containsKey(SAMPLING_RATE_KEY)) {
            // Read as a double. A value the manifest stores with another type may not come back as
            // set.
            metaData.getDouble(SAMPLING_RATE_KEY)
        } else {
            null
        }
    }
}
