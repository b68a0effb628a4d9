package album

/** A page of an album's orders and the files that show it. */
class AlbumPageInfo(
    val code: String,
    val imageType: Int,
    var jvtFileConnectors: List<FileConnector?>?,
    val lastUpdatedAt: Int,
    val originalFileName: String,
    val priority: Int,
)

/** A page's link to one file, for one screen display. */
class FileConnector(val code: String, val jvtFile: ImageInfo?, val name: String, val screenDisplay: Int)

/** A stored file: its name and extension make the file's name; size is in bytes. */
class ImageInfo(val code: String, val extension: String, val mode: Int, val name: String, val size: Int)
