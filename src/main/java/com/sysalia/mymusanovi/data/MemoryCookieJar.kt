/*
 * Keeps OkHttp cookies in a plain in-memory list, so they are lost when the process ends, and
 * hands each request the cookies matching its URL.
 */
package com.sysalia.mymusanovi.data

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class MemoryCookieJar : CookieJar {
    private val cookies = mutableListOf<Cookie>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookies.forEach { incoming ->
            this.cookies.removeAll { it.name == incoming.name && it.domain == incoming.domain }
            // A cookie sent already expired is the server deleting it: it is not kept.
            if (incoming.expiresAt > System.currentTimeMillis()) this.cookies.add(incoming)
        }
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> = cookies.filter { it.matches(url) }

    fun clear() = cookies.clear()

    fun snapshot(): List<Cookie> = cookies.toList()
}
