/*
 * Robolectric base for app-level tests. Before each test it registers the app with Utils, installs
 * the Ethernet service object and starts MainActivity through setup(); after each test it tears
 * the activity down. Tests talk to the native side the way the page does: they push messages into
 * the bridge's JavaScript interface and read the replies from the last script the web view
 * evaluated. They idle the main looper so that posted work and callbacks run. Subclasses override
 * ethernet to change the port or remove it.
 */
package com.galbero.vna

import android.os.Looper
import com.blankj.utilcode.util.Utils
import com.github.lzyzsd.jsbridge.BridgeWebView
import org.json.JSONArray
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.EthernetManager

/** Starts MainActivity as the app starts, and plays the page's part of the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var controller: ActivityController<MainActivity>
    val app get() = RuntimeEnvironment.getApplication()
    val activity: MainActivity get() = controller.get()
    val webView get() = activity.webView!!
    /**
     * Gives each call a callback id of its own, so a reply can be matched to its call.
     */
    private var seq = 0

    /** The device's Ethernet port as a run installs it; null leaves the service absent. */
    open val ethernet: EthernetManager? = EthernetManager("192.168.7.20", "255.255.255.0", "192.168.7.1", "192.168.7.1")

    @Before
    fun startApp() {
        // Must come before the activity starts, because helpers reach the app through
        // Utils.getApp.
        Utils.init(app)
        // Installed under the name EthernetUtil looks up, and before setup(), so the activity sees
        // it from onCreate on.
        ethernet?.let { shadowOf(app).setSystemService("ethernet", it) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    @After
    fun stopApp() {
        // Some tests destroy the activity themselves, and a second destroy would fail, so the
        // check comes first. Idling afterwards runs work posted during teardown.
        if (!activity.isDestroyed) controller.pause().stop().destroy()
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun loadPage() {
        // Robolectric's WebView loads nothing, so the page load is signalled by calling the client
        // directly; this hides the splash and sends the initial USB notice.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        idle()
    }

    /** The arguments of the last bridge function that the native side ran in the page, if it was [function]. */
    fun lastPageCall(function: String): JSONArray? {
        // Only the last evaluated script is kept, so any later script hides an earlier call.
        val js = shadowOf(webView).lastEvaluatedJavascript ?: return null
        val head = "WebViewJavascriptBridge.$function("
        // The argument list is wrapped in brackets and parsed:
        // WebViewJavascriptBridge._reply("js_3","{}") gives ["js_3","{}"].
        return if (js.startsWith(head)) JSONArray("[" + js.removePrefix(head).removeSuffix(")") + "]") else null
    }

    /** The bridge's JavaScript interface, which the page's script calls. */
    private val channel get() = shadowOf(webView).getJavascriptInterface(BridgeWebView.CHANNEL) as BridgeWebView.Channel

    /** Calls a bridge handler as the page's script does and waits for its answer. */
    fun bridge(name: String, data: String?, timeoutMs: Long = 20000): String? {
        // Ids run js_0, js_1 and so on for the life of the test.
        val id = "js_${seq++}"
        channel.send(name, data, id)
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            // Polls until a reply carries this call's id; a JSON null answer is returned as null.
            lastPageCall("_reply")?.takeIf { it.getString(0) == id }?.let { return if (it.isNull(1)) null else it.getString(1) }
            // The pause gives background tasks time to finish and post their answers.
            Thread.sleep(20)
        }
        // Fails after the timeout, 20 seconds by default.
        throw AssertionError("$name gave no answer")
    }

    /** Calls a bridge handler that answers nothing. */
    fun send(name: String, data: String?) {
        // The id is still used up, so later ids stay unique; no reply is awaited.
        channel.send(name, data, "js_${seq++}")
        idle()
    }
}
