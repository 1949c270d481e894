/*
 * Reports a plain ping reply through an ApiClient.ResultHandler, passing the success flag, the
 * message and the HTTP code. A transport failure passes the throwable's message with code -1.
 * Every response is logged as its status message, code and full text before the success check.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PingCallback(
    val accountApi: AccountApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(accountApi.logTag, "Ping: Failure ${t.localizedMessage}")
        t.printStackTrace()
        // The failure path prints the stack trace and passes the raw throwable message, unlike
        // callbacks that send fixed text.
        listener.onResult(false, t.localizedMessage, -1)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        Log.d(accountApi.logTag, response.raw().message())
        Log.d(accountApi.logTag, response.raw().code().toString())
        Log.d(accountApi.logTag, response.toString())
        if (response.isSuccessful) {
            val json = response.body() as JsonObject

            Log.d("Ping: Success", json["detail"].toString())
            // The success message comes from the body's "detail" field, which must be present and
            // convertible by asString.
            listener.onResult(true, json["detail"].asString, response.raw().code())
        } else {
            Log.d(accountApi.logTag, "Ping: Failed ${response.raw().code()}")
            Log.d(accountApi.logTag, "Ping: Failed $response")
            // An error status reports the HTTP reason phrase, not the error body's content.
            listener.onResult(false, response.raw().message(), response.raw().code())
        }
    }
}
