/*
 * Appends content to a spreadsheet file on a background thread and replies true or false to the
 * page on the UI thread.
 */
package com.galbero.vna

import com.blankj.utilcode.util.FileUtils
import com.blankj.utilcode.util.ThreadUtils
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.galbero.core.SimpleXlsxWriterCompat
import java.io.File

class SaveExcelFileThread(
    private val param: MainActivity.SaveExcelFile,
    private val activity: MainActivity,
    private val callback: CallBackFunction?
) :Thread() {

    override fun run() {
        super.run()
        var result = true
        // The lock makes concurrent saves append one at a time. Existence is read before the
        // append, which may create the file, so forceChmod777 runs only for a new file.
        synchronized(MainActivity.saveFileLock) {
            val file = File(param.path)
            FileUtils.createOrExistsDir(file.parentFile)
            val needChmod = !file.exists()
            try {
                SimpleXlsxWriterCompat.append(file, param.content)

                if (needChmod) activity.forceChmod777(param.path)
            } catch (ex: Exception) {
                ex.printStackTrace()
                result = false
            }
        }

        ThreadUtils.runOnUiThread {
            callback?.onCallBack(result.toString())
        }
    }
}
