/*
 * Turns a drill-listing reply into an array of PracticeId taken from its "ids" field and passes
 * that array with the detail text. A failure reports a flag and a message only. PracticeApi is
 * used here just for its log tag.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.PracticeId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DrillListingCallback(
    val practiceApi: PracticeApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(practiceApi.logTag, "Get Drill Listing: Failed ${t.localizedMessage}")
        listener.onResult(false, t.localizedMessage)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            val json = response.body() as JsonObject
            Log.d(practiceApi.logTag, "Get Drill Listing: Success $json")
            // PracticeApi exposes no Gson property, so a default Gson instance is created for each
            // response.
            val ids: Array<PracticeId> = Gson().fromJson(
                json["ids"],
                Array<PracticeId>::class.java
            )
            listener.onResult(true, json["detail"].asString, ids)
        } else {
            Log.d(practiceApi.logTag, "Get Drill Listing: Failed ${response.raw().code()}")
            Log.d(practiceApi.logTag, "Get Drill Listing: Failed $response")
            // The message is the Response's toString text, which describes the status line and URL
            // rather than any server-provided detail.
            listener.onResult(false, response.toString())
        }
    }
}
