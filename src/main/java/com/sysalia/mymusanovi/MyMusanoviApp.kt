/*
 * Holds one shared API client and loads site content lazily, at most once, caching it for every
 * later caller.
 */
package com.sysalia.mymusanovi

import android.app.Application
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.data.SiteContent
import com.sysalia.mymusanovi.data.loadContent

class MyMusanoviApp : Application() {

    /** Shared API client. */
    val api: MusanoviApi = MusanoviApi()

    @Volatile
    private var loaded: SiteContent? = null

    /** Non-blocking read; null until the content has been loaded. */
    fun peekContent(): SiteContent? = loaded

    fun ensureContent(): SiteContent {
        loaded?.let { return it }
        // The second check inside the lock stops two threads that both missed the first check from
        // loading twice.
        synchronized(this) {
            loaded?.let { return it }
            return loadContent(this).also { loaded = it }
        }
    }
}
