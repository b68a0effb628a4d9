package app.database

/** The tag of the connectors that link the studio's logo file. */
object TagProvider {
    /**
     * The same text as CacheKeys.studioLogoKey(), the logo's cache key.
     */
    const val TAG = "studio_logo"
}
