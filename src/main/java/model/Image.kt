package model

/** A page file of the album: its page type, its name and its extension (".jpg"). */
data class Image(val type: Int, val name: String, val extension: String)
