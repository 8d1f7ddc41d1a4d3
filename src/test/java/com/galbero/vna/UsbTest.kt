/*
 * Checks that storage changes reach the page: after each broadcast, the last _handle call must be
 * onUsbNotification with a JSON mode and isValid. The shadow StorageManager lists a removable,
 * mounted volume only between the mount and unmount broadcasts. An eject intent given straight to
 * a new UsbReceiver must evaluate no script.
 */
package com.galbero.vna

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Process
import android.os.storage.StorageManager
import com.galbero.core.UsbReceiver
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder

class UsbTest : AppTestBase() {
    /**
     * A missing call fails on the !!, and a missing mode or isValid key throws from JSONObject.
     */
    private fun notification(): Pair<String, Boolean> {
        val call = lastPageCall("_handle")!!
        assertEquals("onUsbNotification", call.getString(0))
        return JSONObject(call.getString(1)).run { getString("mode") to getBoolean("isValid") }
    }

    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action, Uri.parse("file:///mnt/media_rw/usb")))
        idle()
    }

    @Test
    fun diskChangesReachThePage() {
        loadPage()
        // Before any broadcast the page is expected to have been told INITIAL, not valid.
        assertEquals("INITIAL" to false, notification())

        val storage = shadowOf(app.getSystemService(StorageManager::class.java))
        val disk = StorageVolumeBuilder("usb", File("/mnt/media_rw/usb"), "USB", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsRemovable(true).build()
        storage.addStorageVolume(disk)
        broadcast(Intent.ACTION_MEDIA_MOUNTED)
        assertEquals("MOUNTED" to true, notification())

        storage.resetStorageVolumeList()
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED)
        assertEquals("UNMOUNTED" to false, notification())

        val before = shadowOf(webView).lastEvaluatedJavascript
        UsbReceiver().apply { webViewInstance = webView }.onReceive(app, Intent(Intent.ACTION_MEDIA_EJECT))
        assertEquals(before, shadowOf(webView).lastEvaluatedJavascript)
    }
}
