package config

/** Where the app's server is: the setting BASE_URL_SETTING, which runs and tests point at a server. */
object ApiConfig {
    const val BASE_URL_SETTING = "pellevia.api.url"

    /**
     * Without the setting, requests go to a local server on port 8080.
     */
    fun baseUrl(): String = System.getProperty(BASE_URL_SETTING, "http://localhost:8080/")
}
