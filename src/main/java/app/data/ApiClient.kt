package app.data

import a.d.c.l
import android.util.Log
import app.account.api.AccountApi
import app.account.api.MatchService
import app.account.api.PracticeApi
import app.data.api.TeamService
import app.data.adapter.FieldAnnotationFilter
import g.a0
import g.e0
import g.j0.c_2
import g.j0.f.f_2
import g.u
import g.x
import j.o
import j.q
import j.r.a.a_2
import org.json.JSONObject
import java.util.concurrent.TimeUnit

object ApiClient {
    lateinit var accountService: AccountApi
    lateinit var dataService: PracticeApi
    lateinit var matchService: MatchService
    lateinit var teamService: TeamService

    open class ResultHandler<in T> {
        open fun onIntResult(success: Boolean, message: String, @Suppress("UNUSED_PARAMETER") result: Int) {}
        open fun resultItem(success: Boolean, message: String, @Suppress("UNUSED_PARAMETER") result: T? = null) {}
    }

    fun buildUrl(endPoint: String): String {
        return "http://api.example" + endPoint
    }

    fun parseErrorDetail(errorBody: String): String {
        try {
            Log.d("NETWORK", errorBody)
            val json = JSONObject(errorBody)
            Log.d("Api Error: ", json.toString())
            return json.get("detail").toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "Server Error"
    }

    class TokenInterceptor(val mode: Int) : u {
        companion object {
            val tokenInterceptor = TokenInterceptor(1)
            val plainTokenInterceptor = TokenInterceptor(0)
        }

        override fun a(chain: u.a_2): e0 {
            when (mode) {
                0 -> {
                    val original : a0 = (chain as f_2).f
                    val requestBuilder = a0.a_2(original)
                    requestBuilder.a("Authorization", "Token ${UserManager.token}")
                    val request: a0 = requestBuilder.a()

                    return chain.a(request, chain.b, chain.c, chain.d)
                }

                1 -> {
                    val original : a0 = (chain as f_2).f
                    val requestBuilder = a0.a_2(original)
                    requestBuilder.a("Authorization", "Token ${UserManager.token}")
                    val request: a0 = requestBuilder.a()

                    return chain.a(request, chain.b, chain.c, chain.d)
                }
            }
            throw NullPointerException()
        }
    }

    init {
        val loginClient = x(x.b().apply {
            this.e.add(TokenInterceptor.tokenInterceptor)
            this.x_2 = c_2.a("timeout", 200000L, TimeUnit.MILLISECONDS)
        })

        // Retrofit instance used for login
        val retrofitLogin = o.b().run {
            a(loginClient)
            a("http://api.example")
            // add the Gson converter factory
            val factory = a_2.a()
            q.a(factory, "factory == null")
            d.add(factory)

            a()
        }

        val httpClient = x(x.b().apply {
            this.e.add(TokenInterceptor.plainTokenInterceptor)
        })

        val retrofit = o.b().run {
            a(httpClient)
            a("http://api.example")
            val factory = a_2.a()
            q.a(factory, "factory == null")
            d.add(factory)

            a()
        }

        // Retrofit instance without the authorization header
        val retrofitHeadersLess = o.b().run {
            a("http://api.example")
            val factory = a_2.a()
            q.a(factory, "factory == null")
            d.add(factory)

            a()
        }

        val gson = l().run {
            this.a_5 = this.a_5.a(FieldAnnotationFilter(), true, false)
            this.h = "MMM d, yyyy hh:mm:ss aaa"

            this.a()
        }

        accountService = AccountApi(retrofitLogin, retrofitHeadersLess, gson)
        dataService = PracticeApi(retrofit, gson)
        matchService = MatchService(retrofit, gson)
        teamService = TeamService(retrofit, gson)
    }
}
