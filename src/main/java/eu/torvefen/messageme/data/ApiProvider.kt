/*
 * Builds one shared Retrofit client for MessageMeApi on first access of api; the lazy delegate's
 * default synchronization gives concurrent first callers a single instance.
 */
package eu.torvefen.messageme.data

import eu.torvefen.messageme.BuildConfig
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiProvider {

    val api: MessageMeApi by lazy {
        val logger = HttpLoggingInterceptor().apply {
            // Request lines are logged only in debug builds.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BASIC
            else HttpLoggingInterceptor.Level.NONE
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(logger)
            .build()

        Retrofit.Builder()
            .baseUrl(BuildConfig.API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(MessageMeApi::class.java)
    }
}
