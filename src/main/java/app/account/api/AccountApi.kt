/*
 * Runs the account calls against a remote API: PIN login, device logout, user lookup and
 * registration. Each method builds an AccountService proxy from one of two Retrofit instances and
 * enqueues the call asynchronously. Login and logout read their responses inline. User lookup and
 * registration pass this instance to UserCheckCallback and PinRequestCallback, which use its
 * logTag and gson. Results reach the caller through ApiClient.ResultHandler.onResult as a success
 * flag, a message and the HTTP code, or -1 when no response arrived.
 */
package app.account.api

import android.os.Build
import android.util.Log
import app.data.ApiClient
import app.data.UserManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query

/**
 * login, userCheck and registerUser build their service from retrofitFallback, while logoutDevice
 * uses retrofit.
 */
class AccountApi(
    val retrofit: Retrofit,
    val retrofitFallback: Retrofit,
    val gson: Gson
) {

    /**
     * This tag is shared by the separate callback classes, which read it through their accountApi
     * reference.
     */
    val logTag = "--LoginAPI"

    interface AccountService {
        @GET("api/rv2/ping/")
        fun ping(): Call<JsonObject>

        @FormUrlEncoded
        @POST("api/rv2/ping/")
        fun pingApp(@Field("application") application: String): Call<JsonObject>

        @FormUrlEncoded
        @PUT("api/rv2/devices/")
        fun updateDevice(@Field("app_id") appId: String, @Field("application") application: String): Call<JsonObject>

        /**
         * The PIN travels as a query parameter of a GET rather than in a request body.
         */
        @GET("api/rv2/login/")
        fun loginWithPin(
            @Query("pin") pin: String,
            @Query("app_id") appId: String,
            @Query("device") device: String,
            @Query("application") application: String
        ): Call<JsonObject>

        @FormUrlEncoded
        @POST("api/rv2/login/")
        fun registerUser(
            @Field("email") email: String,
            @Field("name") name: String,
            @Field("marketing_opt_in") marketingOptIn: Boolean,
            @Field("terms_policy_agree") termsPolicyAgree: Boolean,
            @Field("app_id") appId: String,
            @Field("application") application: String
        ): Call<JsonObject>

        @GET("api/rv2/devices/")
        fun getDevices(@Query("application") application: String): Call<JsonObject>

        @GET("api/rv2/user/")
        fun getUser(@Query("email") email: String, @Query("application") application: String): Call<JsonObject>

        @FormUrlEncoded
        @POST("api/rv2/devices/")
        fun logoutDevice(@Field("app_id") appId: String, @Field("application") application: String): Call<JsonObject>
    }

    /**
     * UserManager.appId must be set before calling, or the !! below throws before any request is
     * enqueued.
     */
    fun login(pin: String, listener: ApiClient.ResultHandler<Any?>) {
        val service = retrofitFallback.create(AccountService::class.java)

        // The device parameter is the manufacturer and the model joined by one space.
        service.loginWithPin(
            pin, UserManager.appId!!, "${Build.MANUFACTURER} ${Build.MODEL}",
            "SQUIRT_SOCCER").enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.d(logTag, "Login: Failed " + t.localizedMessage)
                // -1 stands in the code slot because no HTTP response exists on transport failure.
                listener.onResult(false, t.localizedMessage ?: "Login Failed", -1)
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    Log.d(logTag, "Login: Success $response")

                    // The Gson body is re-serialised into an org.json JSONObject so that optString
                    // returns an empty string for missing keys instead of throwing.
                    val json = JSONObject(gson.toJson(response.body()))
                    val token = json.optString("token")
                    val email = json.optString("player_email")
                    val message = json.optString("detail", "")

                    // Email and token are stored and the session is saved before success is
                    // judged. A 2xx reply without a token therefore stores an empty token, and the
                    // listener then gets false.
                    UserManager.profile.email = email
                    UserManager.token = token
                    UserManager.saveSession()

                    listener.onResult(!token.isNullOrEmpty(), message, response.raw().code())
                } else {
                    Log.d(logTag, "Login: Failed $response")
                    // The error body is read as a string once and reduced by
                    // ApiClient.parseErrorDetail; a null body is passed as an empty string.
                    listener.onResult(false, ApiClient.parseErrorDetail(response.errorBody()?.string() ?: ""), response.raw().code())
                }
            }
        })
    }

    /**
     * The request is a POST to the devices endpoint carrying the given appId.
     */
    fun logoutDevice(appId: String, listener: ApiClient.ResultHandler<Any?>) {
        val service = retrofit.create(AccountService::class.java)
        service.logoutDevice(appId, "SQUIRT_SOCCER").enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                if (response.isSuccessful) {
                    val json = response.body() as JsonObject

                    Log.d("Logout Device: Success", json["detail"].toString())
                    // The success path expects a "detail" field that converts to a string through
                    // asString.
                    listener.onResult(true, json["detail"].asString, response.raw().code())
                } else {
                    Log.d(logTag, "Logout Device: Failed $response")
                    listener.onResult(false, response.raw().message(), response.raw().code())
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Log.d(logTag, "Logout Device request: Failed ${t.localizedMessage}")
                // The throwable's text is only logged; the caller always receives the fixed text
                // "No connection".
                listener.onResult(false, "No connection", -1)
            }
        })
    }

    fun userCheck(email: String, application: String, handler: ApiClient.ResultHandler<Any>) {
        retrofitFallback.create(AccountService::class.java).getUser(email, application).enqueue(UserCheckCallback(this, email, handler))
    }

    /**
     * A null name is sent as an empty form field. The reply goes to PinRequestCallback, so the
     * caller receives the server's detail message.
     */
    fun registerUser(email: String, marketingOptIn: Boolean, termsPolicyAgreed: Boolean, appId: String, app: String, name: String?, resultHandler: ApiClient.ResultHandler<Any>) {
        retrofitFallback.create(AccountService::class.java).registerUser(email, name ?: "", marketingOptIn, termsPolicyAgreed, appId, app).enqueue(PinRequestCallback(this, resultHandler))
    }
}
