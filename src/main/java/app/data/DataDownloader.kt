package app.data

import a.d.c.l
import android.util.Log
import com.qualelia.footballsession.view.App
import g.c_2
import g.g0
import g.x
import j.b
import j.d_2
import j.n
import j.o
import j.q
import j.r.a.a_2
import j.s.e_2
import j.s.p
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.GZIPInputStream

object DataDownloader {
    interface MediaService {

        @e_2("media/{filename}")
        fun getMedia(@p("filename") filename: String): b<g0>
    }

    class DownloadCallback(val force: Boolean, val fileName: String, val callback: ResponseCallback) : d_2<g0> {
        override fun a(call: b<g0>, t: Throwable) {
            Log.d("-----", "Download NOT Ok:  ${t.localizedMessage}")
            t.printStackTrace()
        }

        override fun a(call: b<g0>, response: n<g0>) {
            Log.d("-----", "Data Status ${response.a.d}")
            Log.d("-----", "Data Status ${response.a().toString()}")

            if (response.a()) {
                Log.d("-----", "Data Ok ${response.a.g_4.toString()}")
                val eTag = response.a.g_4.a("ETAG")
                val lastModified = response.a.g_4.a("Last-Modified")
                if (force || eTag == null || eTag != UserManager.dataName) {
                    Log.d("-----", "New data available $response")
                    UserManager.dataDate = if (lastModified != null) SimpleDateFormat.getDateInstance(DateFormat.FULL, Locale.UK).parse(lastModified) else null
                    UserManager.dataName = eTag
                    UserManager.saveSession()

                    // writes the unzipped body to the cache file and returns its text
                    fun unzip(body: g0): String {
                        return try {
                            val out = StringBuilder()
                            val fw = BufferedWriter(OutputStreamWriter(FileOutputStream(File(App.context?.cacheDir, fileName))))
                            val gis = GZIPInputStream(ByteArrayInputStream(body.a()))
                            val br = BufferedReader(InputStreamReader(gis))

                            var line: String? = br.readLine()
                            while (line != null) {
                                out.append(line)
                                fw.write(line)
                                line = br.readLine()
                            }

                            fw.close()
                            br.close()
                            gis.close()
                            out.toString()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            "{}"
                        }
                    }

                    callback.onResult(unzip(response.b!!))
                } else {
                    Log.d("-----", "NO new data available")
                }
            } else {
                Log.d("-----", "NO new data available")
            }
        }
    }

    lateinit var retrofit: o

    init {
        val gson = l().apply {
            this.p = true
        }.a()

        val httpClient = x(x.b(x(x.b())).apply {
            this.j = c_2(App.context?.cacheDir!!, 2 * 1024 * 1024.toLong())
            this.k = null
        })

        retrofit = o.b().run {
            a("http://api.example")
            a(httpClient)
            // add the Gson converter factory
            val factory = a_2(gson)
            q.a(factory, "factory == null")
            d.add(factory)

            a()
        }
    }

    fun downloadMedia(episodeId: String, rb: ResponseCallback, globalUpdate : Boolean) {
        retrofit.a(MediaService::class.java).getMedia("${episodeId}.gz").a(DownloadCallback(globalUpdate, episodeId, rb))
    }
}
