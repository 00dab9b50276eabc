/*
 * Redirects map requests to another server when a JVM system property names one. The property is
 * read again on every call, so it can be changed at runtime. Both string URLs and every request of
 * an OkHttp client that carries the interceptor go through the same rewrite.
 */
package com.jalvodor.messenger.service

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor

/**
 * Where the map servers (tiles, map and routing files, street indexes, geocoding, online routing)
 * are reached. The URLs in the code are the defaults; when the JVM system property `oshi.maps.url`
 * names another server (e.g. the stand-in in stubs/maps on loopback), every map request goes to it
 * with its path and query kept.
 */
object MapServers {
    /**
     * Trailing slashes are trimmed, so a base ending in "/" does not double the slash before the
     * path.
     */
    private val override: String?
        get() = System.getProperty("oshi.maps.url")?.trimEnd('/')

    /** The URL to request for [url]. */
    fun url(url: String): String {
        // Without the property, the URL is returned exactly as given and is never parsed.
        val base = override ?: return url
        val parsed = url.toHttpUrl()
        // The scheme, host and port are replaced by the base; for a base B, any host's
        // /a/b.png?x=1 becomes B/a/b.png?x=1.
        val path = parsed.encodedPath + (parsed.encodedQuery?.let { "?$it" } ?: "")
        return base + path
    }

    /** Sends an OkHttp client's requests where [url] says. */
    val interceptor = Interceptor { chain ->
        val request = chain.request()
        // Requests keep their method, headers and body; only the URL is replaced.
        chain.proceed(request.newBuilder().url(url(request.url.toString())).build())
    }
}
