package config

/** The keys of the requests' fields and of the workers' input. */
object ApiConstants {
    fun clientIdKey(): String = "client_id"

    fun pageStatusKey(): String = "page_status"

    fun albumIdKey(): String = "album_id"

    /**
     * The workers' input key is "id", not the request field "album_id".
     */
    fun albumIdInputKey(): String = "id"
}
