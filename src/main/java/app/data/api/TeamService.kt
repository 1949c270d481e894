/*
 * Reads and saves the signed-in user's profile over Retrofit. Both calls use the same profile
 * endpoint, a GET to read it and a form-encoded POST to save it. Both answers go through
 * ProfileCallback, which maps the JSON body to a Profile with the shared Gson and hands it to the
 * caller's ApiClient.ResultHandler.
 */
package app.data.api

import android.util.Log
import app.data.ApiClient
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.qualelia.footballsession.model.Profile
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import java.text.SimpleDateFormat
import java.util.Locale

class TeamService(val retrofit: Retrofit, val gson: Gson) {

    val logTag = "--TeamService"

    interface ProfileService {
        @GET("api/rv2/profile/")
        fun getProfile(): Call<JsonObject>

        @FormUrlEncoded
        @POST("api/rv2/profile/")
        fun saveProfile(@Field("name") name: String?, @Field("telephone") telephone: String?,
                        @Field("dob") dob: String?, @Field("preferred_position") preferredPosition: String?,
                        @Field("cur_club") curClub: String?, @Field("fav_team") favTeam: String?,
                        @Field("qualification") qualification: String?, @Field("goal") goal: String?,
                        @Field("photo") photo: String?): Call<JsonObject>
    }

    fun getProfile(handler: ApiClient.ResultHandler<Profile>) {
        // The call is queued, so the result reaches the handler later through ProfileCallback,
        // never as a return value.
        retrofit.create(ProfileService::class.java).getProfile().enqueue(ProfileCallback(handler))
    }

    fun saveProfile(profile: Profile, handler: ApiClient.ResultHandler<Profile>) {
        // The birth date is sent in the same text pattern that DateAdapter reads and writes; with
        // no date the field is null, and Retrofit leaves null form fields out of the request.
        val dob = profile.dob?.let { SimpleDateFormat("MMM d, yyyy hh:mm:ss aaa", Locale.US).format(it) }
        retrofit.create(ProfileService::class.java).saveProfile(profile.name, profile.telephone, dob,
                profile.preferred_position, profile.cur_club, profile.fav_team, profile.qualification, profile.goal,
                profile.photo?.ifBlank { null }).enqueue(ProfileCallback(handler))
    }

    // Reports the server's profile, or its error detail
    inner class ProfileCallback(val handler: ApiClient.ResultHandler<Profile>) : Callback<JsonObject> {

        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
            Log.d(logTag, "Profile: Failed ${t.localizedMessage}")
            // localizedMessage may be null, so the handler can get a failure with no message.
            handler.onResult(false, t.localizedMessage)
        }

        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
            val json = response.body()
            // A success status with an empty body still counts as a failure.
            if (response.isSuccessful && json != null) {
                Log.d(logTag, "Profile: Success $json")
                handler.onResult(true, null, gson.fromJson(json, Profile::class.java))
            } else {
                Log.d(logTag, "Profile: Failed ${response.code()}")
                // The error body can be read only once; with no error body an empty string goes to
                // parseErrorDetail.
                handler.onResult(false, ApiClient.parseErrorDetail(response.errorBody()?.string() ?: ""))
            }
        }
    }
}
