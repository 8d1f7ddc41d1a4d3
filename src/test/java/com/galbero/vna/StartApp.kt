/*
 * Not a check but a launcher: run never returns. It builds the main activity, signals that the
 * page has loaded, then keeps draining the main looper so the local web server and the bridge keep
 * working until the process is killed.
 */
package com.galbero.vna

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app in its host, Robolectric, and keeps it running until stopped (README). */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val webView = Robolectric.buildActivity(MainActivity::class.java).setup().get().webView!!
        // The host's part: Robolectric's WebView loads no page, so it is told that the page has loaded
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        println("The app serves ${shadowOf(webView).lastLoadedUrl} until stopped (Ctrl+C)")
        while (true) {
            // Draining every 50 ms runs work posted from the server and from background threads.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
