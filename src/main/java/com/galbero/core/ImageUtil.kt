/*
 * Bitmap helpers for screenshots, each independent of the others. They capture the top activity's
 * window at the display's full size, invert colours while keeping alpha, and save a bitmap in the
 * format its file suffix names.
 */
package com.galbero.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.WindowManager
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.ImageUtils
import java.io.File

object ImageUtil {
    /**
     * What the default display shows, at its real size: the app's window on top drawn into a bitmap.
     * Null when no window is there to capture.
     */
    fun screenshot(windowManager: WindowManager, displayManager: DisplayManager): Bitmap? {
        val window = ActivityUtils.getTopActivity()?.window ?: return null
        // Falls back to the WindowManager's default display when DisplayManager returns none.
        val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY) ?: windowManager.defaultDisplay
        // Real metrics include the system bars, so the bitmap covers the whole panel, not just the
        // app area.
        val metrics = DisplayMetrics().also { display.getRealMetrics(it) }
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        // Parts of the bitmap that the decor view does not draw stay transparent.
        window.decorView.draw(Canvas(bitmap))
        return bitmap
    }

    fun createInvertedBitmap(src: Bitmap?): Bitmap? {
        // A null source gives null back.
        src ?: return null
        val pixels = IntArray(src.width * src.height)
        src.getPixels(pixels, 0, src.width, 0, 0, src.width, src.height)
        // XOR with 0x00FFFFFF flips the red, green and blue bytes and leaves alpha as it is:
        // 0xFF102030 becomes 0xFFEFDFCF.
        for (i in pixels.indices) pixels[i] = pixels[i] xor 0x00FFFFFF
        // A new bitmap is returned; src keeps its pixels.
        return Bitmap.createBitmap(pixels, src.width, src.height, Bitmap.Config.ARGB_8888)
    }

    // The format follows the file's suffix: png, else jpg
    fun save(bitmap: Bitmap, path: String): Boolean {
        // The match ignores case, so "a.PNG" saves as PNG, while "a.webp" or a name with no suffix
        // saves as JPEG.
        val format = if (File(path).extension.equals("png", true)) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG
        return ImageUtils.save(bitmap, path, format)
    }
}
