/*
 * Gives the settings key music_muted as a single fixed string.
 */
package prefs

object PrefKeys {
    fun musicMutedKey(): String = "music_muted"
}
