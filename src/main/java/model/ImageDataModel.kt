package model

/** A sample album: the images and the page each one shows. */
data class ImageDataModel(val images: List<PageImage>) {
    data class PageImage(val page: Int, val path: String)
}
