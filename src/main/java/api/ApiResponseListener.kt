package api

/**
 * What ApiClient and JsonApiClient report: the parsed body of a success, a failure (offline or a
 * code the endpoint treats as failed) and the parsed body of an error reply.
 */
interface ApiResponseListener {
    fun onSuccess(requestCode: Int, response: Any)

    /**
     * Gets no body: an offline request fails before any call is made.
     */
    fun onFailure(requestCode: Int)

    fun onError(requestCode: Int, response: Any)
}
