/*
 * Runs the PDF report export off the UI thread and sends the page true or false; any exception
 * counts as false.
 */
package com.galbero.vna

import com.blankj.utilcode.util.ThreadUtils
import com.github.lzyzsd.jsbridge.CallBackFunction

class ExportTasReportThread(
    val activity: MainActivity,
    private val param: MainActivity.ExportTasReportParam,
    private val callback: CallBackFunction?
) :Thread() {

    override fun run() {
        super.run()
        val result = try {
            activity.exportTasReport(
                param.path, param.infos,
                param.items,
                param.records,
                param.screenshots
            )
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }

        // The reply is posted to the UI thread whether the export succeeded or threw.
        ThreadUtils.runOnUiThread {
            callback?.onCallBack(result.toString())
        }
    }
}
