/*
 * Captures the screen on an IO-pool thread, optionally watermarks, grays and inverts the image,
 * then saves it into the directory named by ScreenshotParam. Every outcome, success or failure,
 * reaches ScreenshotCallback on the UI thread. A directory this code creates, and the saved file,
 * are opened to all users through a root shell.
 */
package com.galbero.core

import android.graphics.Bitmap
import android.graphics.Color
import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ImageUtils
import com.blankj.utilcode.util.ShellUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import java.io.File

class CoreUtil {

    interface ScreenshotCallback{
        fun onCallBack(result: ScreenshotResult)
    }
    class ScreenshotResult(val success :Boolean , val path: String = "")

    companion object {

        /**
         * Wraps the value in single quotes and turns each embedded quote into '\'' so the shell
         * reads it literally; for example a'b becomes 'a'\''b'.
         */
        private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

        /**
         * Quotes twice, once for the path inside chmod and once for the whole command given to su
         * -c, so a path with spaces or quotes reaches chmod as one argument.
         */
        internal fun chmodAllAsRoot(path: String) {
            val inner = "chmod 777 " + shellQuote(path)
            ShellUtils.execCmd("su -c " + shellQuote(inner), true)
        }

        fun saveScreenshot(param: ScreenshotParam, cb: ScreenshotCallback){
            ThreadUtils.getIoPool().submit{
                Thread.sleep(300)
                var bitmap: Bitmap? = ImageUtil.screenshot(SystemUtil.getWindowManager(), SystemUtil.getDisplayManager()) ?: run {
                    ThreadUtils.runOnUiThread {
                        cb.onCallBack(ScreenshotResult(false))
                    }
                    return@submit
                }
                // The watermark is drawn first, so gray and invert also change its text. It is
                // skipped when the marker is empty, even if includeHeader is set.
                if (param.includeHeader && !StringUtils.isEmpty(param.waterMarker)) {
                    bitmap =ImageUtils.addTextWatermark(bitmap,param.waterMarker, 30, Color.WHITE, 10f, 42f)
                }

                if (param.isGray)
                    bitmap = ImageUtils.toGray(bitmap)

                if (param.isInvert)
                    bitmap = ImageUtil.createInvertedBitmap(bitmap)

                if (!FileUtils.isFileExists(param.path)) {
                    // Reached only when the directory did not exist, so chmod runs only on a
                    // directory created here.
                    if (FileUtils.createOrExistsDir(param.path)) {
                        chmodAllAsRoot(param.path)
                    }
                }

                // The image transformations may not produce a bitmap
                if (bitmap == null) {
                    ThreadUtils.runOnUiThread {
                        cb.onCallBack(ScreenshotResult(false))
                    }
                    return@submit
                }

                // With overwrite the name is fixed, so prefix "shot" and suffix "png" give
                // "shot.png" and replace the last capture; otherwise ViewUtil.getNextFileName
                // supplies the name.
                val fullPath = StringBuilder().append(param.path).append(File.separator).append(
                        if (param.overwrite) "${param.prefix}.${param.suffix}" else ViewUtil.getNextFileName(
                            File(param.path), param.prefix, param.suffix)
                ).toString()

                ImageUtil.save(bitmap, fullPath)
                chmodAllAsRoot(fullPath)
                bitmap.recycle()
                ThreadUtils.runOnUiThread {
                    cb.onCallBack(ScreenshotResult(true, fullPath))
                }
            }
        }
    }

    class ScreenshotParam(val isGray: Boolean = false, val isInvert: Boolean = false, val includeHeader: Boolean = false, val waterMarker: String = "", val suffix: String = "", val prefix: String = "", val path: String = "", val overwrite: Boolean = false)

}
