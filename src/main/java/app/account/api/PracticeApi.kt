/*
 * Declares the favourites endpoints for practice data and holds the Retrofit instance and log tag
 * that the practice callbacks use.
 */
package app.account.api

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import java.util.HashMap

class PracticeApi(
    val retrofit: Retrofit,
    gson: Gson
) {

    val logTag = "--PracticeAPI"

    interface PracticeService {
        /**
         * The leading slash makes this path resolve from the host root, ignoring any path in the
         * base URL. updateFavourites' relative path appends to that base path instead.
         */
        @GET("/api/rv2/ss_favourite/")
        fun getFavourites(): Call<JsonObject>

        /**
         * Each map entry is sent as one form field.
         */
        @FormUrlEncoded
        @POST("api/rv2/ss_favourite/")
        fun updateFavourites(@FieldMap hash: HashMap<String, String>): Call<JsonObject>
    }

}
