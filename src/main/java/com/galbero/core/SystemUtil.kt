/*
 * Gets the window and display managers from the application that Utils.init registered, for
 * callers that have no Context of their own.
 */
package com.galbero.core

import android.hardware.display.DisplayManager
import android.view.WindowManager
import com.blankj.utilcode.util.Utils

object SystemUtil {
    fun getWindowManager(): WindowManager = Utils.getApp().getSystemService(WindowManager::class.java)

    fun getDisplayManager(): DisplayManager = Utils.getApp().getSystemService(DisplayManager::class.java)
}
