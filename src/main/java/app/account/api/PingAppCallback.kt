/*
 * Handles a ping reply tied to an application. Results go to an optional Kotlin function rather
 * than a ResultHandler, so a null callback means the outcome is only logged. Before branching, the
 * status message, the code and the full response are logged.
 */
package app.account.api

import android.util.Log
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PingAppCallback(
    val accountApi: AccountApi,
    val callback: ((Boolean, String, Int) -> Unit)?
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(accountApi.logTag, "PingApp: Failure ${t.localizedMessage}")
        t.printStackTrace()
        // -1 in the code slot marks that no HTTP response was received.
        callback?.invoke(false, t.localizedMessage, -1)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        Log.d(accountApi.logTag, response.raw().message())
        Log.d(accountApi.logTag, response.raw().code().toString())
        Log.d(accountApi.logTag, response.toString())
        if (response.isSuccessful) {
            val json = response.body() as JsonObject

            Log.d("PingApp: Success", json["detail"].toString())
            // A 2xx reply must contain a "detail" field convertible by asString.
            callback?.invoke(true, json["detail"].asString, response.raw().code())
        } else {
            Log.d(accountApi.logTag, "PingApp: Failed ${response.raw().code()}")
            Log.d(accountApi.logTag, "PingApp: Failed $response")
            // On a non-2xx status the reason phrase and code are passed on, and the error body is
            // left unread.
            callback?.invoke(false, response.raw().message(), response.raw().code())
        }
    }
}
