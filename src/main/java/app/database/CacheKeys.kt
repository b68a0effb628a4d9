/*
 * Gives the fixed key string under which the studio logo is cached.
 */
package app.database

object CacheKeys {
    fun studioLogoKey(): String = "studio_logo"
}
