package album

/** The pages of an album, as its orders list them. */
class AlbumPaperList : ArrayList<AlbumPageInfo>()
