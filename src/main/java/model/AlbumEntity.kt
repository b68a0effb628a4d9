package model

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/** The server's album reply: the album's data as it came. */
class AlbumEntity {
    @SerializedName("data")
    private val album: JsonObject? = null

    /**
     * Null when the reply has no data field.
     */
    fun getData(): JsonObject? = album
}
