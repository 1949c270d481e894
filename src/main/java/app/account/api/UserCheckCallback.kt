/*
 * Interprets the user-lookup reply. A 2xx status means an existing user, and terms_read is copied
 * into UserManager. An error status with a JSON body that has a "detail" key means a new user. Any
 * other error body yields "Server error". The messages "Existing user" and "New user" are fixed
 * text, not server output, and both come with the HTTP code.
 */
package app.account.api

import android.util.Log
import app.data.ApiClient
import app.data.UserManager
import com.google.gson.JsonObject
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UserCheckCallback(
    val accountApi: AccountApi,
    email: String,
    val listener: ApiClient.ResultHandler<Any?>
) : Callback<JsonObject> {

    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
        // A transport failure reports "No connection" with -1 before the stack trace is printed.
        listener.onResult(false, "No connection", -1)
        t.printStackTrace()
    }

    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
        Log.d(
            accountApi.logTag, "isUser: ${response.raw().code()} -" +
                    " ${response.raw().message()}"
        )

        if (response.isSuccessful) {
            val json = response.body() as JsonObject
            Log.d(
                accountApi.logTag,
                "isUser: Success - ${json["detail"]}"
            )
            // terms_read must be present and boolean-convertible. The same value sets both the
            // UserManager flag and the profile's agreement flag.
            UserManager.termsRead = json["terms_read"].asBoolean

            UserManager.profile.termsPolicyAgree = json["terms_read"].asBoolean

            listener.onResult(true, "Existing user", response.raw().code())
        } else {
            try {
                // JSONObject.get on the next line throws when "detail" is missing, so an error
                // body without that key falls into the catch and becomes "Server error".
                val json = JSONObject(response.errorBody()!!.string())
                Log.d(
                    accountApi.logTag,
                    "isUser: Failed - ${json["detail"]}"
                )
                // The server's detail is only logged, and the caller receives the fixed "New user"
                // text.
                listener.onResult(false, "New user", response.raw().code())
            } catch (e: Exception) {
                Log.d(
                    accountApi.logTag,
                    "isUser: Failed - Exception - ${e.localizedMessage}"
                )
                // -1 here matches the connection-failure code, so only the message separates the
                // two cases.
                listener.onResult(false, "Server error", -1)
            }
        }
    }
}
