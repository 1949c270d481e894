package app.account.api

import com.google.gson.Gson
import retrofit2.Retrofit

// Match data service; ApiClient creates it, nothing calls it yet
class MatchService(val retrofit: Retrofit, val gson: Gson)
