/*
 * Fetches a gzipped media file, media/<name>.gz, and hands its decompressed text to a
 * ResponseCallback only when it differs from the copy last recorded. downloadMedia enqueues the
 * request. DownloadCallback runs on the main thread through ApiClient.mainThread and compares the
 * response's ETag with UserManager.dataName. It then stores the new ETag and Last-Modified in the
 * session and unzips the body into the cache directory under the plain name. Failed requests,
 * error statuses and unchanged data end in a log line only, so the callback never hears of them.
 */
package app.data

import com.google.gson.GsonBuilder
import android.util.Log
import com.qualelia.footballsession.view.App
import okhttp3.Cache
import okhttp3.ResponseBody
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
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

        @GET("media/{filename}")
        fun getMedia(@Path("filename") filename: String): Call<ResponseBody>
    }

    /**
     * force skips the ETag comparison. fileName names the cache file, without the .gz suffix added
     * to the request.
     */
    class DownloadCallback(val force: Boolean, val fileName: String, val callback: ResponseCallback) : Callback<ResponseBody> {
        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
            Log.d("-----", "Download NOT Ok:  ${t.localizedMessage}")
            t.printStackTrace()
        }

        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
            Log.d("-----", "Data Status ${response.code()}")
            Log.d("-----", "Data Status ${response.isSuccessful.toString()}")

            if (response.isSuccessful) {
                Log.d("-----", "Data Ok ${response.headers().toString()}")
                val eTag = response.headers()["ETag"]
                val lastModified = response.headers().getDate("Last-Modified")
                // Data counts as new when forced, when the server sends no ETag, or when the ETag
                // differs from the stored one. With 'a1' stored, a response tagged 'a1' is skipped
                // and one tagged 'a2' is downloaded.
                if (force || eTag == null || eTag != UserManager.dataName) {
                    Log.d("-----", "New data available $response")
                    // The session is saved before the body is read, so a failed unzip must clear
                    // dataName again, which its catch does. A missing Last-Modified stores null.
                    UserManager.dataDate = lastModified
                    UserManager.dataName = eTag
                    UserManager.saveSession()

                    // writes the unzipped body to the cache file and returns its text, or null if it can't be read
                    fun unzip(body: ResponseBody): String? {
                        return try {
                            val out = StringBuilder()
                            // bytes() reads the whole body into memory before decompressing. A
                            // body that isn't gzip throws here and takes the catch path.
                            val gis = GZIPInputStream(ByteArrayInputStream(body.bytes()))
                            val fw = BufferedWriter(OutputStreamWriter(FileOutputStream(File(App.context?.cacheDir, fileName))))
                            val br = BufferedReader(InputStreamReader(gis))

                            // readLine drops line endings and none are written back, so both the
                            // cache file and the returned text hold the lines joined end to end.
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
                            // the data was not received: forget its ETag so that the next start downloads it again
                            UserManager.dataName = null
                            UserManager.saveSession()
                            null
                        }
                    }

                    // The callback runs only with text, so a failed unzip reports nothing to it.
                    unzip(response.body()!!)?.let { callback.onResult(it) }
                } else {
                    Log.d("-----", "NO new data available")
                }
            } else {
                Log.d("-----", "NO new data available")
            }
        }
    }

    lateinit var retrofit: Retrofit

    init {
        val gson = GsonBuilder().setLenient().create()

        // App.context must be set before DataDownloader is first used, or the !! throws while the
        // object initialises. The HTTP disk cache holds 2 * 1024 * 1024 = 2,097,152 bytes.
        val httpClient = OkHttpClient.Builder().cache(Cache(App.context?.cacheDir!!, 2 * 1024 * 1024.toLong())).build()

        // Referencing ApiClient.mainThread below also initialises ApiClient, building all of its
        // clients.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("api.url", "http://api.example"))
            .client(httpClient)
            // add the Gson converter factory
            .addConverterFactory(GsonConverterFactory.create(gson)).callbackExecutor(ApiClient.mainThread).build()
    }

    /**
     * Enqueues the request and returns at once. Passing force as true bypasses the ETag check, so
     * the file is rewritten even when unchanged.
     */
    fun downloadMedia(fileName: String, callback: ResponseCallback, force : Boolean) {
        retrofit.create(MediaService::class.java).getMedia("${fileName}.gz").enqueue(DownloadCallback(force, fileName, callback))
    }
}
