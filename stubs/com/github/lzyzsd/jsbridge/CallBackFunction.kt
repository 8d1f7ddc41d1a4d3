// Stand-in for the JsBridge library (com.github.lzyzsd.jsbridge), which no registry here serves:
// the answer of a handler on the other side of the bridge.
package com.github.lzyzsd.jsbridge

fun interface CallBackFunction {
    fun onCallBack(data: String?)
}
