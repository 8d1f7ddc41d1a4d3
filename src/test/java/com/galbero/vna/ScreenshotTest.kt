/*
 * Tests saveScreenshot through the bridge: how saved files are named, whether the image options
 * keep the display's size, and failure when no window is there to capture. Each shot goes into a
 * TemporaryFolder with prefix "s" and suffix png unless a test passes other values.
 */
package com.galbero.vna

import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import java.io.File
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ScreenshotTest : AppTestBase() {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun shot(vararg params: Pair<String, Any>) =
        JSONObject(bridge("saveScreenshot", JSONObject(mapOf("path" to tmp.root.path, "prefix" to "s", "suffix" to "png") + params).toString()))

    @Test
    fun savesTakeTheNextFreeNameOrOverwritePrefixDotSuffix() {
        // Numbering starts at 1 and takes the next free number.
        assertEquals(File(tmp.root, "s_1.png").path, shot().getString("path"))
        assertEquals(File(tmp.root, "s_2.png").path, shot().getString("path"))
        // With overwrite the name has no number, just prefix.suffix.
        val result = shot("overwrite" to true)
        assertTrue(result.getBoolean("success"))
        assertEquals(File(tmp.root, "s.png").path, result.getString("path"))
        assertTrue(File(tmp.root, "s.png").exists())
    }

    @Test
    fun greyInvertedWatermarkedShotHasTheDisplaysSize() {
        // Grey, invert, header and watermark all together. In the corner pixel, 0x102030 XOR
        // 0xFFFFFF gives 0xEFDFCF.
        val path = shot("suffix" to "jpg", "isGray" to true, "isInvert" to true, "includeHeader" to true, "waterMarker" to "VNA")
            .getString("path")
        val image = ImageIO.read(File(path))
        val metrics = DisplayMetrics()
        // The display's real metrics, the same source ImageUtil.screenshot sizes its bitmap from.
        app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(metrics)
        assertEquals(metrics.widthPixels, image.width)
        assertEquals(metrics.heightPixels, image.height)
        // The splash shows (#102030), inverted; grey draws nothing under the default graphics mode
        assertEquals(0xEFDFCF, image.getRGB(0, 0) and 0xFFFFFF)
    }

    @Test
    fun withNoWindowToCaptureTheCallbackSaysFailure() {
        // With the activity destroyed there is no top window, so the capture returns null.
        controller.pause().stop().destroy()
        assertFalse(shot().getBoolean("success"))
        // A failed shot writes no file.
        assertEquals(0, tmp.root.list()!!.size)
    }
}
