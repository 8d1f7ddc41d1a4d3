/*
 * Tests how MainActivity starts up: its views, the localhost page URL, the service started and
 * bound, every bridge handler registered, and the splash hidden once the page loads. It also
 * covers the hidden address label, reloadApp's limit of three, back presses, and the watchdog
 * restarting a dropped service.
 */
package com.galbero.vna

import android.content.ComponentName
import android.view.View
import android.widget.TextView
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTestBase() {
    /**
     * The component the app must start, and the one the watchdog starts again.
     */
    private val service = ComponentName("com.galbero.vna.service", "com.galbero.vna.service.vnaService")

    @Test
    fun startShowsSplashLoadsThePageAndStartsTheService() {
        val splash = activity.findViewById<View>(R.id.splash_view)
        assertEquals(splash, activity.getSplashView())
        assertEquals(activity.findViewById<View>(R.id.webView), webView)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.lbl_ip).visibility)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals("http://localhost:9897/html/index.html", shadowOf(webView).lastLoadedUrl)
        // A real HTTP request to the asset server that setup started.
        assertTrue(URL("http://localhost:9897/html/index.html").readText().contains("<html>"))
        // nextStartedService takes the earliest recorded start.
        assertEquals(service, shadowOf(app).nextStartedService.component)
        // The single bound connection is the watchdog.
        assertEquals(1, shadowOf(app).boundServiceConnections.size)
        val handlers = listOf("saveTextFile", "saveExcelFile", "reloadApp", "exportTasReport", "clearTasCache",
            "saveScreenshot", "getEthernetInfo", "applyEthernetConfig", "registerMDNS", "unregisterMDNS")
        // Comparing sets shows exactly which handler is missing.
        assertEquals(handlers.toSet(), handlers.filter { hasHandler(it) }.toSet())
        loadPage()
        assertEquals(View.GONE, splash.visibility)
    }

    private fun hasHandler(name: String): Boolean {
        // Reads BridgeWebView's private "handlers" map by reflection, so it depends on that
        // field's name.
        val field = webView.javaClass.getDeclaredField("handlers").apply { isAccessible = true }
        return (field.get(webView) as Map<*, *>).containsKey(name)
    }

    @Test
    fun moreThanFiveLogoTapsShowTheAddressAndATapRefreshesIt() {
        val logo = activity.findViewById<View>(R.id.iv_logo)
        val label = activity.findViewById<TextView>(R.id.lbl_ip)
        // Five taps are not enough to show the label.
        repeat(5) { logo.performClick() }
        assertEquals(View.GONE, label.visibility)
        // The sixth tap shows the address that getNetworkAddress finds.
        logo.performClick()
        assertEquals(View.VISIBLE, label.visibility)
        assertEquals("192.168.7.20", label.text.toString())
        // Changes the port's address directly on the installed object; tapping the label must read
        // it again.
        ethernet!!.let { com.galbero.util.EthernetUtil.setStaticIp(app, it, "10.1.2.3", "255.0.0.0", "10.0.0.1", "10.0.0.1") }
        label.performClick()
        assertEquals("10.1.2.3", label.text.toString())
    }

    @Test
    fun reloadAppShowsSplashReloadsAndRestartsTheServiceThreeTimesAtMost() {
        loadPage()
        val splash = activity.getSplashView()!!
        // Four rounds: the first three reload and restart the service, and the fourth only shows
        // the splash.
        repeat(4) { n ->
            shadowOf(app).clearStartedServices()
            // Hidden first, so showing it again can be seen.
            splash.visibility = View.GONE
            val reloads = shadowOf(webView).reloadInvocations
            send("reloadApp", null)
            assertEquals(View.VISIBLE, splash.visibility)
            if (n < 3) {
                assertEquals(reloads + 1, shadowOf(webView).reloadInvocations)
                assertEquals(service, shadowOf(app).nextStartedService.component)
            } else {
                assertEquals(reloads, shadowOf(webView).reloadInvocations)
                assertNull(shadowOf(app).nextStartedService)
            }
        }
    }

    @Test
    fun backKeepsTheAppAndADroppedServiceIsStartedAgain() {
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        shadowOf(app).clearStartedServices()
        // Simulates the service dropping; the watchdog must start the saved intent again.
        shadowOf(app).boundServiceConnections.single().onServiceDisconnected(service)
        assertEquals(service, shadowOf(app).nextStartedService.component)
    }
}
