/*
 * Forwards USB media mount and unmount broadcasts, plus a manual INITIAL call, to a web page as
 * JSON through the "onUsbNotification" bridge handler, together with whether a removable disk is
 * present.
 */
package com.galbero.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.ShellUtils
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.galbero.util.DiskUtil

class UsbReceiver : BroadcastReceiver() {

    companion object{
        const val ACTION_INITIAL = "INITIAL"
    }

    /**
     * While this is null, the disk check still runs but nothing is sent to the page.
     */
    var webViewInstance: BridgeWebView? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        notifyToWebView(intent?.action)
    }

    fun notifyToWebView(action: String?) {
        try {
            val mode = when (action) {
                Intent.ACTION_MEDIA_MOUNTED -> "MOUNTED"
                Intent.ACTION_MEDIA_UNMOUNTED -> "UNMOUNTED"
                ACTION_INITIAL -> ACTION_INITIAL
                else -> ""
            }

            // Any other action returns here, before the disk check.
            if (mode == "") return

            val isValid = DiskUtil.hasRemovableDisk()
            if (isValid){
                // Makes block devices readable through a root shell, and only when a removable
                // disk is found.
                ShellUtils.execCmd("su -c \"chmod +r /dev/block/sd*\"", true)
            }
            webViewInstance?.callHandler("onUsbNotification", GsonUtils.toJson(UsbNotification(mode, isValid))) { }
        }catch (t: Throwable){
            t.printStackTrace()
        }
    }
}
