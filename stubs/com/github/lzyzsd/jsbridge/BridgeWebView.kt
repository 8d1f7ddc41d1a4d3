// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves:
// a WebView whose page and native side call each other's handlers and get their answers back.
// Once a page has loaded, the script BRIDGE_JS gives it window.WebViewJavascriptBridge
// (registerHandler, callHandler), which talks to the native side through the JavaScript interface
// JsBridgeChannel.
package com.github.lzyzsd.jsbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

class BridgeWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    companion object {
        const val CHANNEL = "JsBridgeChannel"
        private val BRIDGE_JS = """
            window.WebViewJavascriptBridge = window.WebViewJavascriptBridge || (function () {
                var handlers = {}, callbacks = {}, seq = 0;
                function text(value) { return value == null ? null : String(value); }
                return {
                    registerHandler: function (name, fn) { handlers[name] = fn; },
                    callHandler: function (name, data, cb) {
                        var id = 'js_' + (seq++);
                        if (cb) callbacks[id] = cb;
                        $CHANNEL.send(name, text(data), id);
                    },
                    _reply: function (id, data) { var cb = callbacks[id]; delete callbacks[id]; if (cb) cb(data); },
                    _handle: function (name, data, id) {
                        var fn = handlers[name];
                        if (fn) fn(data, function (answer) { $CHANNEL.reply(id, text(answer)); });
                    }
                };
            })();
            document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));
        """.trimIndent()

        private fun quote(value: String?) = if (value == null) "null" else JSONObject.quote(value)
    }

    private val handlers = HashMap<String, BridgeHandler>()
    private val callbacks = HashMap<String, CallBackFunction>()
    private var nextId = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(Channel(), CHANNEL)
        webViewClient = WebViewClient()
    }

    fun registerHandler(name: String, handler: BridgeHandler) {
        handlers[name] = handler
    }

    fun callHandler(name: String, data: String?, callback: CallBackFunction?) = onMain {
        val id = "native_${nextId++}"
        callback?.let { callbacks[id] = it }
        evaluateJavascript("WebViewJavascriptBridge._handle(${quote(name)}, ${quote(data)}, ${quote(id)})", null)
    }

    /** The given client is wrapped, so that every loaded page gets the bridge script first. */
    override fun setWebViewClient(client: WebViewClient) {
        // Only onPageFinished reaches the given client, and its other callbacks, such as
        // shouldOverrideUrlLoading, are never called. A plain WebView calls each method of the
        // client it is set with.
        super.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                view.evaluateJavascript(BRIDGE_JS, null)
                client.onPageFinished(view, url)
            }
        })
    }

    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    /** What the page's script calls; a page calls it on a thread of its own. */
    inner class Channel {
        @JavascriptInterface
        fun send(name: String, data: String?, callbackId: String) = onMain {
            handlers[name]?.handler(data) { answer ->
                onMain { evaluateJavascript("WebViewJavascriptBridge._reply(${quote(callbackId)}, ${quote(answer)})", null) }
            }
        }

        @JavascriptInterface
        fun reply(callbackId: String, data: String?) = onMain {
            callbacks.remove(callbackId)?.onCallBack(data)
        }
    }
}
