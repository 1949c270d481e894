/*
 * Sets up app-wide state at startup: it keeps the application context and a Picasso memory cache
 * in companion fields, and installs a Picasso built on that same cache as the shared singleton.
 */
package com.qualelia.footballsession.view

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.squareup.picasso.Cache
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        context = applicationContext
        val memoryCache = LruCache( this )
        cache = memoryCache

        val singleton = Picasso.Builder(this).memoryCache(memoryCache).build()

        // Picasso throws if a singleton is already set, and here that exception is only logged.
        try {
            Picasso.setSingletonInstance(singleton)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

    }

    companion object {
        @SuppressLint("StaticFieldLeak")
        internal var context: Context? = null
        internal var cache: Cache? = null
    }

}
