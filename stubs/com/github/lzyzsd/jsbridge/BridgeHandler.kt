// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves:
// a handler that the native side registers for the page to call.
package com.github.lzyzsd.jsbridge

fun interface BridgeHandler {
    fun handler(data: String?, function: CallBackFunction?)
}
