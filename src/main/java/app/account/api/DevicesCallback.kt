/*
 * Handles the device-list reply. On success it deserialises the "devices" array into Device
 * objects with AccountApi's Gson and logs each title and app_id. It then hands the array to the
 * listener together with the detail text. Both failure paths report only a flag and a message,
 * with no HTTP code.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Device
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DevicesCallback(
    val accountApi: AccountApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(accountApi.logTag, "Devices: Failed ${t.localizedMessage}")
        listener.onResult(
            false, t.localizedMessage
        )
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            Log.d(accountApi.logTag, "Devices: Success $response")
            val json = response.body() as JsonObject

            // Passing the array class lets Gson build a typed Device array directly from the JSON
            // element, mapping each entry by Device's field names.
            val devices = accountApi.gson.fromJson(
                json["devices"],
                Array<Device>::class.java
            )

            for (item in devices) {
                Log.d(accountApi.logTag, "Device title: ${item.title}")
                Log.d(accountApi.logTag, "Devices app_id: ${item.app_id}")
            }

            // The parsed array goes in the third, payload slot of onResult.
            listener.onResult(
                true, json["detail"].asString,
                devices
            )
        } else {
            Log.d(accountApi.logTag, "Devices: Failed $response")
            // For a non-2xx status the HTTP reason phrase is reported, and the error body is not
            // read.
            listener.onResult(
                false, response.raw().message()
            )
        }
    }
}
