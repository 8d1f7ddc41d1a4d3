/*
 * Runs the Ethernet jobs on ThreadUtils background tasks and hands their results to IOUtil
 * callbacks through onSuccess or onFail. EthernetInfoTask only passes on an info object that was
 * built beforehand. The configuration tasks change the port through EthernetUtil in
 * doInBackground, then read the address, mask and gateway back with portResult. Any exception
 * thrown along the way turns into a failure result in onFail, so the callback is always answered.
 */
package com.galbero.core

import android.content.Context
import com.blankj.utilcode.util.ThreadUtils
import com.galbero.core.data.EthernetConfiguration
import com.galbero.core.data.EthernetInfo
import com.galbero.util.EthernetUtil
import kotlin.random.Random

class EthernetInfoTask(private val info: EthernetInfo, private val callback: IOUtil.EthernetInfoCallBack) :
    ThreadUtils.SimpleTask<EthernetInfo>() {
    /**
     * The info is gathered before the task is made; this step only returns it, so the callback
     * still arrives through onSuccess.
     */
    override fun doInBackground(): EthernetInfo = info

    override fun onSuccess(result: EthernetInfo) = callback.onCallBack(result)
}

/** Changes the port's settings, then calls back with the address, mask and gateway that it got. */
abstract class EthernetConfigTask(protected val context: Context, private val callback: IOUtil.EthernetConfigCallBack) :
    ThreadUtils.SimpleTask<IOUtil.EthernetConfigResult>() {
    /**
     * The flag is false and all four values after it are null.
     */
    protected fun failure() = IOUtil.EthernetConfigResult(false, null, null, null, null)

    protected fun portResult(): IOUtil.EthernetConfigResult {
        val ip = EthernetUtil.getIpAddress(context)
        // A missing or empty address after the change counts as failure, for example when the
        // Ethernet service is absent.
        if (ip.isNullOrEmpty()) return failure()
        return IOUtil.EthernetConfigResult(true, null, ip, EthernetUtil.getSubMask(context), EthernetUtil.getDefaultGateway(context))
    }

    override fun onSuccess(result: IOUtil.EthernetConfigResult) = callback.onCallBack(result)

    override fun onFail(t: Throwable) {
        // Exceptions from the reflective call or from address parsing land here and become a
        // failure answer.
        t.printStackTrace()
        callback.onCallBack(failure())
    }
}

class EthernetDhcpTask(context: Context, private val es: Any?, callback: IOUtil.EthernetConfigCallBack) :
    EthernetConfigTask(context, callback) {
    override fun doInBackground(): IOUtil.EthernetConfigResult {
        EthernetUtil.setDhcp(es)
        return portResult()
    }
}

/** Takes a link-local address (169.254.1.0 to 169.254.254.255) that no other host answers at. */
class EthernetAutoTask(
    private val config: EthernetConfiguration,
    context: Context,
    private val es: Any?,
    callback: IOUtil.EthernetConfigCallBack
) : EthernetConfigTask(context, callback) {
    override fun doInBackground(): IOUtil.EthernetConfigResult {
        // Ten tries at most, and checkConflict may wait up to a second on each. If all ten
        // addresses answer, the task fails without touching the port.
        val ip = generateSequence { "169.254.${Random.nextInt(1, 255)}.${Random.nextInt(0, 256)}" }
            .take(10).firstOrNull { !EthernetUtil.checkConflict(it) } ?: return failure()
        EthernetUtil.setStaticIp(context, es, ip, "255.255.0.0", "", config.dns)
        return portResult()
    }
}
