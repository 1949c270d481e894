/*
 * Reports the outcome of a request whose reply carries a "detail" message; AccountApi.registerUser
 * uses it. On success the caller gets the detail and the HTTP code. On an error status the error
 * body is parsed as JSON to surface its detail with the code. If that parsing fails, the result
 * collapses to "Server error" with -1.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PinRequestCallback(
    val accountApi: AccountApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(accountApi.logTag, "Pin request: Failed ${t.localizedMessage}")
        listener.onResult(false, "No connection", -1)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            Log.d(accountApi.logTag, "Pin request: Success $response")

            // optString yields an empty string when "detail" is absent, so the success path never
            // throws here.
            val data = JSONObject(accountApi.gson.toJson(response.body())).optString("detail")
            listener.onResult(true, data, response.raw().code())
        } else {
            try {
                // A null error body (through !!), a non-JSON body or a missing "detail" key
                // (JSONObject.get throws) all land in the catch below.
                val json = JSONObject(response.errorBody()!!.string())
                Log.d(accountApi.logTag, "Pin request: Failed ${json["detail"]}")
                listener.onResult(
                    false, json["detail"].toString(),
                    response.raw().code()
                )
            } catch (e: Exception) {
                Log.d(
                    accountApi.logTag,
                    "Pin request: Failed - Exception - ${e.localizedMessage}"
                )
                // -1 is also the code used for a connection failure, so the two cases share a code
                // and differ only in their message.
                listener.onResult(false, "Server error", -1)
            }
        }
    }
}
