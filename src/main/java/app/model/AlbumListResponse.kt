package app.model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The ids of an album's images that a request asks for: {"image_ids":[{"id":1,"type":2}]}. */
data class AlbumListResponse(@SerializedName("image_ids") val albums: List<JsonObject>? = null)
