package app.database

/** The image_type of an album page: one page, or a double page that is shown split in halves. */
object PageModeConstants {
    fun singlePageType(): Int = 1

    /**
     * These match AlbumPageInfo.imageType; any other value is neither mode.
     */
    fun doublePageType(): Int = 2
}
