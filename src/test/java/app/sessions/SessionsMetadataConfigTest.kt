/*
 * Checks that SessionsMetadataConfig reads three application metadata keys from the manifest. It
 * gives null for each key that is absent. A second instance, built after a bundle is put in place,
 * is expected to return the bundle's values.
 */
package app.sessions

import android.content.Context
import android.os.Bundle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.time.Duration.Companion.minutes

@RunWith(RobolectricTestRunner::class)
class SessionsMetadataConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun readsTheManifestMetadataAndNullWhereAKeyIsAbsent() {
        val absent = SessionsMetadataConfig(context)
        assertNull(absent.isSessionsEnabled())
        assertNull(absent.getSessionRestartTimeout())
        assertNull(absent.getSamplingRate())

        // The bundle goes into the package info Robolectric keeps for the app, where a config
        // built after this looks up its metadata.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            Bundle().apply {
                putBoolean("firebase_sessions_enabled", false)
                putInt("firebase_sessions_sessions_restart_timeout", 1800)
                putDouble("firebase_sessions_sampling_rate", 0.25)
            }
        val present = SessionsMetadataConfig(context)
        assertEquals(false, present.isSessionsEnabled())
        // The restart timeout is stored in seconds: 1800 s is 30 minutes.
        assertEquals(30.minutes, present.getSessionRestartTimeout())
        assertEquals(0.25, present.getSamplingRate()!!, 0.0)
    }
}
