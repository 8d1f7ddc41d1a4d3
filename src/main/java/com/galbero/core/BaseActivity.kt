/*
 * Hosts the app's HTML interface in a bridge web view and answers the page's native calls. It
 * serves the bundled assets from a NanoHTTPD server on localhost, loads a URL into the web view,
 * and registers the handlers the page calls for screenshots, Ethernet settings and mDNS. It also
 * starts a companion service by component name and binds a watchdog that starts it again when the
 * connection drops. Calls need an order: startService before bindWatchDog, because both use the
 * saved intent. initWebView registers the USB receiver that onDestroy removes, and onDestroy stops
 * the server, unbinds and unregisters only what was actually set up.
 */
package com.galbero.core

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.IBinder
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.core.content.ContextCompat
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.NetworkUtils
import com.galbero.core.data.EthernetConfiguration
import com.galbero.core.data.EthernetInfo
import com.galbero.util.EthernetUtil
import com.github.lzyzsd.jsbridge.BridgeWebView
import fi.iki.elonen.NanoHTTPD
import java.io.IOException
import org.json.JSONObject

open class BaseActivity : ComponentActivity() {
    private var bridgeWebView: BridgeWebView? = null
    val webView: BridgeWebView?
        get() = bridgeWebView
    private var splash: View? = null
    private var webServer: NanoHTTPD? = null
    private var serviceIntent: Intent? = null
    /**
     * Holds bindService's result, so onDestroy unbinds only a connection that was actually made.
     */
    private var watchDogBound = false
    /**
     * Registered only in initWebView; onDestroy treats a set webViewInstance as the sign that
     * registration happened.
     */
    private val usbReceiver = UsbReceiver()

    // Starts the service again when its connection drops
    private val watchDog = object : ServiceConnection {
        // Nothing to do on connect: the binding is kept only to learn when the service's process
        // goes away.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {}

        override fun onServiceDisconnected(name: ComponentName?) {
            // Restarts the intent saved by startService(pkg, cls); if none was saved, nothing is
            // started.
            serviceIntent?.let { startService(it) }
        }
    }

    fun setWebView(view: BridgeWebView?) {
        bridgeWebView = view
    }

    /**
     * The view given here is hidden when the page finishes loading (see initWebView), and
     * getSplashView hands it back.
     */
    fun setSplashView(view: View?) {
        splash = view
    }

    fun getSplashView(): View? = splash

    // The IPv4 address as IOUtil.getEthernetInfo picks it: Ethernet first, then any
    fun getNetworkAddress(): String =
        EthernetUtil.getIpAddress(this).takeUnless { it.isNullOrEmpty() } ?: NetworkUtils.getIPAddress(true)

    fun blockBackPress() {
        // An enabled callback with an empty body consumes every back press, so the activity is
        // never finished by the back key.
        onBackPressedDispatcher.addCallback(this) { }
    }

    // Serves the app's assets on localhost:port
    fun initWebServer(port: Int) {
        // The second argument of start is false, so the listener runs on a non-daemon thread until
        // onDestroy stops it.
        webServer = object : NanoHTTPD("localhost", port) {
            override fun serve(session: IHTTPSession): Response {
                // assets.open takes paths relative to the assets root, so the leading slash goes:
                // "/html/index.html" becomes "html/index.html".
                val path = session.uri.trimStart('/')
                return try {
                    // Chunked, so the asset streams without its length being known first; the MIME
                    // type is guessed from the file name's suffix.
                    newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), assets.open(path))
                } catch (e: IOException) {
                    // A missing asset makes assets.open throw an IOException, which the server
                    // turns into a 404 reply instead of an error.
                    newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found")
                }
            }
        }.apply { start(NanoHTTPD.SOCKET_READ_TIMEOUT, false) }
    }

    fun startService(pkg: String, cls: String) {
        // The intent is saved so that bindWatchDog can bind to it and the watchdog can start the
        // same service again.
        serviceIntent = Intent().setComponent(ComponentName(pkg, cls)).also { startService(it) }
    }

    fun bindWatchDog() {
        // Does nothing unless startService ran first.
        serviceIntent?.let { watchDogBound = bindService(it, watchDog, BIND_AUTO_CREATE) }
    }

    fun initWebView(wv: BridgeWebView, url: String) {
        wv.settings.javaScriptEnabled = true
        wv.settings.domStorageEnabled = true
        registerAllHandler(wv)
        // Handing over the web view lets the receiver post into the page, and it also tells
        // onDestroy that the receiver must be unregistered.
        usbReceiver.webViewInstance = wv
        val filter = IntentFilter(Intent.ACTION_MEDIA_MOUNTED).apply {
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            // Media mount broadcasts carry a file: URI, and a filter without a data scheme would
            // not match intents that have data.
            addDataScheme("file")
        }
        // Exported so that the system's media broadcasts can reach it.
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                splash?.visibility = View.GONE
                // Sent only once the page has loaded, so its script is there to receive the first
                // USB state.
                usbReceiver.notifyToWebView(UsbReceiver.ACTION_INITIAL)
            }
        }
        wv.loadUrl(url)
    }

    /**
     * Open so that subclasses can add handlers; an override keeps these only if it calls super.
     */
    open fun registerAllHandler(wv: BridgeWebView) {
        wv.registerHandler("saveScreenshot") { data, callBackFunction ->
            val param = GsonUtils.fromJson(data ?: "{}", CoreUtil.ScreenshotParam::class.java)
            CoreUtil.saveScreenshot(param, object : CoreUtil.ScreenshotCallback {
                override fun onCallBack(result: CoreUtil.ScreenshotResult) {
                    // Every answer goes back to the page as JSON; callBackFunction may be null,
                    // and then nothing is sent.
                    callBackFunction?.onCallBack(GsonUtils.toJson(result))
                }
            })
        }
        wv.registerHandler("getEthernetInfo") { _, callBackFunction ->
            IOUtil.getEthernetInfo(this, object : IOUtil.EthernetInfoCallBack {
                override fun onCallBack(result: EthernetInfo) {
                    callBackFunction?.onCallBack(GsonUtils.toJson(result))
                }
            })
        }
        wv.registerHandler("applyEthernetConfig") { data, callBackFunction ->
            val config = GsonUtils.fromJson(data ?: "{}", EthernetConfiguration::class.java)
            IOUtil.applyEthernetConfig(this, config, object : IOUtil.EthernetConfigCallBack {
                override fun onCallBack(result: IOUtil.EthernetConfigResult) {
                    callBackFunction?.onCallBack(GsonUtils.toJson(result))
                }
            })
        }
        wv.registerHandler("registerMDNS") { data, _ ->
            JSONObject(data ?: "{}").run { IOUtil.registerMDNS(getString("ip"), getString("host")) }
        }
        wv.registerHandler("unregisterMDNS") { _, _ -> IOUtil.unregisterMDNS() }
    }

    fun forceChmod777(path: String) = CoreUtil.chmodAllAsRoot(path)

    override fun onDestroy() {
        // Cleanup runs before super.onDestroy: stop the server, drop the watchdog binding, then
        // remove the receiver.
        webServer?.stop()
        if (watchDogBound) unbindService(watchDog)
        if (usbReceiver.webViewInstance != null) unregisterReceiver(usbReceiver)
        super.onDestroy()
    }
}
