/*
 * Reports a device ping reply: the body's detail and the HTTP code on success, the reason phrase
 * and code otherwise. A transport failure gives "No connection" with -1.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PingDeviceCallback(
    val accountApi: AccountApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(accountApi.logTag, "Ping Device request: Failed ${t.localizedMessage}")
        // The throwable is logged, and the caller gets only the fixed text.
        listener.onResult(false, "No connection", -1)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            val json = response.body() as JsonObject

            Log.d("Ping Device: Success", json["detail"].toString())
            // asString requires "detail" to be present and to hold a primitive value.
            listener.onResult(true, json["detail"].asString, response.raw().code())
        } else {
            Log.d(accountApi.logTag, "Ping Device: Failed $response")
            listener.onResult(false, response.raw().message(), response.raw().code())
        }
    }
}
