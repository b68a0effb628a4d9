package app.sessions

import kotlin.time.Duration

/** The sessions settings; null where the source does not set one. */
interface SessionConfigSource {
    /**
     * Null means the source leaves it unset, which is not the same as false.
     */
    fun isSessionsEnabled(): Boolean?

    fun getSessionRestartTimeout(): Duration?

    fun getSamplingRate(): Double?
}
