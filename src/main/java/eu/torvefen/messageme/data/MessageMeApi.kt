/*
 * Retrofit interface of suspend HTTP calls for the app's backend: register and login return auth
 * results, and the other calls take the Authorization header value exactly as the caller passes
 * it, so any scheme prefix must already be in that string. Subscription calls also send the
 * installation id as X-Device-ID.
 */
package eu.torvefen.messageme.data

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Url

interface MessageMeApi {
    /**
     * With no path here, the full or relative URL comes from the url argument at call time.
     */
    @GET
    suspend fun appUpdate(@Url url: String): AppUpdate

    @POST("auth/register")
    suspend fun register(@Body body: AuthRequest): AuthResponse

    @POST("auth/login")
    suspend fun login(@Body body: AuthRequest): AuthResponse

    @GET("topics")
    suspend fun topics(@Header("Authorization") auth: String): CursorResponse<Topic>

    @POST("devices")
    suspend fun registerDevice(@Header("Authorization") auth: String, @Body body: DeviceRequest): DataResponse<Any>

    @POST("subscriptions")
    suspend fun subscribe(
        @Header("Authorization") auth: String,
        @Header("X-Device-ID") deviceId: String,
        @Body body: SubscriptionRequest,
    ): DataResponse<Subscription>

    @GET("subscriptions")
    suspend fun subscriptions(
        @Header("Authorization") auth: String,
        @Header("X-Device-ID") deviceId: String,
    ): DataResponse<List<Subscription>>

    /**
     * Declares no return type, so the call yields Unit and reads no response body.
     */
    @DELETE("subscriptions/{id}")
    suspend fun unsubscribe(
        @Header("Authorization") auth: String,
        @Header("X-Device-ID") deviceId: String,
        @Path("id") id: String,
    )
}
