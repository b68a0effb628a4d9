package sync

import com.google.gson.JsonObject

/** The server's list of changes to an album: each item's kind, the id it concerns, and its data. */
class ItemsResponse {
    private val items: List<Item>? = null

    /**
     * A reply without items gives an empty list, never null.
     */
    fun items(): List<Item> = items ?: emptyList()

    class Item {
        // Gson fills these by reflection; the initial values show only when a field is absent.
        private val type = 0
        private val id = 0
        private val data: JsonObject? = null

        fun type(): Int = type

        fun id(): Int = id

        fun data(): JsonObject? = data
    }
}
