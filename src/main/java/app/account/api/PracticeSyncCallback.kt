/*
 * Handles the favourites sync reply. Here "detail" holds an array of PracticeId, which is parsed
 * and passed on together with that array's JSON text as the message. An error status reduces the
 * error body through ApiClient.parseErrorDetail and reports only the flag and that detail.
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

class PracticeSyncCallback(
    val practiceApi: PracticeApi,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        Log.d(practiceApi.logTag, "Practice sync: Failed ${t.localizedMessage}")
        listener.onResult(false, t.localizedMessage)
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        if (response.isSuccessful) {
            val json = response.body() as JsonObject

            Log.d(practiceApi.logTag, "Practice sync: Success \n$response")
            Log.d(practiceApi.logTag, "Practice sync: Success \n$json")
            // A new default Gson maps the "detail" array into PracticeId objects by field name.
            val ids: Array<PracticeId> = Gson().fromJson(
                json["detail"],
                Array<PracticeId>::class.java
            )

            // toString on the JSON element gives the array's JSON text, so the message here is not
            // a plain sentence.
            listener.onResult(
                true, json["detail"].toString(),
                ids
            )
        } else {
            // The error body is read once as a string and then reduced by the shared detail
            // parser.
            val detail = ApiClient.parseErrorDetail(response.errorBody()!!.string())
            Log.d(practiceApi.logTag, "Practice sync: Failed - $detail")
            listener.onResult(false, detail)
        }
    }
}
