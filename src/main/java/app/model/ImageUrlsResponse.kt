package app.model

import com.google.gson.annotations.SerializedName

/** The server's reply to albums/image: the download url of each image asked for, by url. */
class ImageUrlsResponse {
    @SerializedName("image_urls")
    private val urls: Map<String?, String?>? = null

    /**
     * Null when the reply has no image_urls field.
     */
    fun imageUrls(): Map<String?, String?>? = urls
}
