/*
 * Builds the Retrofit clients and Gson behind the account, practice, match and team services when
 * the object is first used, and holds helpers shared by the request code. Every Retrofit built
 * here sends its callbacks through mainThread. The two OkHttp clients carry a TokenInterceptor
 * that reads UserManager.token as each request is sent. The header-less Retrofit has no OkHttp
 * client of its own, so it gets no such header. getPracticeIds and setPracticeIds take a
 * ResultHandler to get their results, and parseErrorDetail turns a JSON error body into a message.
 */
package app.data

import com.google.gson.GsonBuilder
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.account.api.AccountApi
import app.account.api.DrillListingCallback
import app.account.api.MatchService
import app.account.api.PracticeApi
import app.account.api.PracticeSyncCallback
import app.data.api.TeamService
import app.data.adapter.FieldAnnotationFilter
import com.qualelia.footballsession.model.PracticeId
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import org.json.JSONObject
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

object ApiClient {
    /**
     * These are lateinit, but the init block assigns all four, and Kotlin runs it on first access
     * to ApiClient, so they are set before any caller can read them.
     */
    lateinit var accountService: AccountApi
    lateinit var dataService: PracticeApi
    lateinit var matchService: MatchService
    lateinit var teamService: TeamService

    // Retrofit callbacks run on the main thread (Retrofit's own default on a device only)
    val mainThread = Executor { Handler(Looper.getMainLooper()).post(it) }

    /**
     * Subclasses override onIntResult or resultItem. The two onResult overloads are the entry
     * points and route by argument type: an Int third argument picks the Int overload, and
     * anything else goes to resultItem.
     */
    open class ResultHandler<out T> {
        open fun onIntResult(success: Boolean, message: String, @Suppress("UNUSED_PARAMETER") result: Int) {}
        open fun resultItem(success: Boolean, message: String?, @Suppress("UNUSED_PARAMETER") result: @UnsafeVariance T? = null) {}
        /**
         * A null message reaches onIntResult as an empty string, while resultItem receives it
         * unchanged.
         */
        fun onResult(success: Boolean, message: String?, code: Int) = onIntResult(success, message ?: "", code)
        /**
         * Erasure leaves the cast to T? unchecked, so a result of another type passes here and
         * fails only where the subclass uses it as T.
         */
        @Suppress("UNCHECKED_CAST")
        fun onResult(success: Boolean, message: String?, result: Any? = null) = resultItem(success, message, result as T?)
    }

    fun buildUrl(endPoint: String?): String {
        // Joins the api.url property (or its default) to the endpoint with exactly one slash: a
        // base ending in '/' plus the endpoint '/drills' still gives the base, one '/', then
        // 'drills'.
        return System.getProperty("api.url", "http://api.example").trimEnd('/') + "/" + endPoint?.trimStart('/')
    }

    /**
     * Creates a PracticeService from dataService's Retrofit on each call and enqueues the request,
     * so the method returns at once. The handler goes to DrillListingCallback along with
     * dataService.
     */
    fun getPracticeIds(handler: ResultHandler<Array<PracticeId>>) {
        dataService.retrofit.create(PracticeApi.PracticeService::class.java).getFavourites().enqueue(DrillListingCallback(dataService, handler))
    }

    /**
     * Works like getPracticeIds, passing map to updateFavourites and the callback to
     * PracticeSyncCallback.
     */
    fun setPracticeIds(map: HashMap<String, String>, callback: ResultHandler<Array<PracticeId>>) {
        dataService.retrofit.create(PracticeApi.PracticeService::class.java).updateFavourites(map).enqueue(PracticeSyncCallback(dataService, callback))
    }

    fun parseErrorDetail(errorBody: String): String {
        // Any failure, such as a body that isn't JSON or one with no "detail" key (JSONObject.get
        // throws), falls through to the generic message. For example, {"detail":"Bad token"}
        // returns Bad token.
        try {
            Log.d("NETWORK", errorBody)
            val json = JSONObject(errorBody)
            Log.d("Api Error: ", json.toString())
            return json.get("detail").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "Server Error"
    }

    class TokenInterceptor(val mode: Int) : Interceptor {
        companion object {
            val tokenInterceptor = TokenInterceptor(1)
            val plainTokenInterceptor = TokenInterceptor(0)
        }

        /**
         * The token is read on every request rather than captured, so signing in or out applies to
         * the next request without rebuilding any client. header() replaces any Authorization
         * header the request already has.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val original : Request = chain.request()
            // the token header only when signed in
            return chain.proceed(if (UserManager.token == null) original else original.newBuilder().header("Authorization", "Token ${UserManager.token}").build())
        }
    }

    init {
        // Used for accountService's login Retrofit. callTimeout bounds the whole call, from
        // connecting to reading the body, at 200 seconds.
        val loginClient = OkHttpClient.Builder()
            .addInterceptor(TokenInterceptor.tokenInterceptor)
            .callTimeout(200000L, TimeUnit.MILLISECONDS).build()

        // Retrofit instance used for login
        val retrofitLogin = Retrofit.Builder().client(loginClient)
            .baseUrl(System.getProperty("api.url", "http://api.example"))
            // add the Gson converter factory
            .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(mainThread).build()

        val httpClient = OkHttpClient.Builder().addInterceptor(TokenInterceptor.plainTokenInterceptor).build()

        // Retrofit rejects a base URL whose path doesn't end in '/', so an api.url with a path
        // needs the trailing slash. buildUrl accepts it either way.
        val retrofit = Retrofit.Builder().client(httpClient)
            .baseUrl(System.getProperty("api.url", "http://api.example"))
            .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(mainThread).build()

        // Retrofit instance without the authorization header
        val retrofitHeadersLess = Retrofit.Builder()
            .baseUrl(System.getProperty("api.url", "http://api.example"))
            .addConverterFactory(GsonConverterFactory.create()).callbackExecutor(mainThread).build()

        // This Gson goes to the services, not to the converter factories, which use a default
        // Gson. Its serialization-only exclusion strategy and its 12-hour date format with an
        // AM/PM marker apply only where the services use it themselves.
        val gson = GsonBuilder().addSerializationExclusionStrategy(FieldAnnotationFilter())
            .setDateFormat("MMM d, yyyy hh:mm:ss aaa").create()

        // Assigned last, after every Retrofit is built. accountService is the only service given
        // the header-less instance.
        accountService = AccountApi(retrofitLogin, retrofitHeadersLess, gson)
        dataService = PracticeApi(retrofit, gson)
        matchService = MatchService(retrofit, gson)
        teamService = TeamService(retrofit, gson)
    }
}
