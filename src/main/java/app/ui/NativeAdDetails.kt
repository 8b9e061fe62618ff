/*
 * Keeps the ad as a pair of files, a text file and a PNG image, in a house_ad folder under
 * filesDir. checkReady keeps that pair whole by dropping text that has no image. fetchText sends
 * every request through serverUrl, so one setting redirects all of its server traffic. The
 * companion's static forms let callers pass the instance in.
 */
package app.ui

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * The house ad stored on the device (its text and image files) and the HTTP fetch of the small
 * text replies of the house-ad server.
 */
class NativeAdDetails(context: Context) {
    /**
     * The application context is kept so that holding this object does not keep an activity alive;
     * the given context is used only if that is null.
     */
    val context: Context = context.applicationContext ?: context

    companion object {
        /** Set while an update check runs (HouseAdCheck sets it, the check clears it). */
        @Volatile
        var isChecking: Boolean = false

        /**
         * Base URL ("http://host:port") that replaces scheme, host and port of every fetched URL;
         * null uses the system property [SERVER_PROPERTY], and without it the URLs as written.
         */
        @Volatile
        var serverBase: String? = null

        const val SERVER_PROPERTY = "houseAd.server"

        /** Static form of [fetchText], as the update check calls it. */
        fun fetchText(details: NativeAdDetails, url: String): String? = details.fetchText(url)

        /** Static form of [checkReady], as the update check calls it. */
        fun checkReady(details: NativeAdDetails): Boolean = details.checkReady()
    }

    fun textFile(): File = File(File(context.filesDir, "house_ad"), "ad_text.txt")

    fun imageFile(): File = File(File(context.filesDir, "house_ad"), "ad_image.png")

    /** GET [url]; the trimmed body of a 200 reply, or null on any failure. */
    fun fetchText(url: String): String? {
        return try {
            val connection = URL(serverUrl(url)).openConnection() as HttpURLConnection
            // With both timeouts at 10 s, a stalled server ends in an exception, which fetchText
            // turns into null.
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    null
                } else {
                    // trim turns a reply such as "7\n" into "7", which Integer.parseInt then
                    // accepts.
                    connection.inputStream.bufferedReader().use { it.readText() }.trim()
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Makes the store folder, and removes a text file that a failed update left without its image
     * (the next check then starts over). True when the folder can be written.
     */
    fun checkReady(): Boolean {
        val folder = textFile().parentFile ?: return false
        if (!folder.isDirectory) {
            folder.mkdirs()
        }
        if (textFile().exists() && !imageFile().exists()) {
            textFile().delete()
        }
        return folder.isDirectory && folder.canWrite()
    }

    private fun serverUrl(url: String): String {
        val base = serverBase ?: System.getProperty(SERVER_PROPERTY) ?: return url
        // A base ending in "/" loses that slash, and then the path and query of url follow, so the
        // path /raw/version lands directly under the base.
        return base.trimEnd('/') + URL(url).file
    }
}
