/*
 * Reads Ethernet address details, checks and applies Ethernet settings, and runs a single mDNS
 * responder. Starting and stopping the responder each run on a new thread and synchronize on a
 * shared lock, so only one of them changes the responder field at a time. getEthernetInfo reads
 * its values on the caller's thread, falls back to Wi-Fi values, and hands the result to
 * EthernetInfoTask on ThreadUtils' single-thread executor. applyEthernetConfig chooses DHCP, auto
 * or static mode; static values must pass checkIP before EthernetUtil applies them.
 */
package com.galbero.core

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.FileIOUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ThreadUtils
import com.blankj.utilcode.util.ToastUtils
import com.galbero.core.data.EthernetConfiguration
import com.galbero.core.data.EthernetInfo
import com.galbero.util.EthernetUtil
import java.net.InetAddress
import javax.jmdns.impl.JmDNSImpl
import kotlin.concurrent.thread

class IOUtil {

    companion object{
        /**
         * Null before the first registration and after unregisterMDNS.
         */
        private var jmDNS: JmDNSImpl? = null

        private var lock = Any()

        // Replaces the running mDNS responder with one bound to the given address
        fun registerMDNS(ip: String, host: String) {
            thread {
                synchronized(lock) {
                    try {
                        // The old responder is closed before a new one is bound. An exception,
                        // such as an ip that can't be resolved, is only printed.
                        jmDNS?.close()
                        jmDNS = JmDNSImpl(InetAddress.getByName(ip), host)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        fun unregisterMDNS() {
            thread {
                synchronized(lock) {
                    try {
                        jmDNS?.unregisterAllServices()
                        jmDNS?.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Cleared even when closing fails.
                    jmDNS = null
                }
            }
        }

        fun getEthernetInfo(context: Context?, callback: EthernetInfoCallBack){
            // Fields start empty. A throw at any step below, including a !! on a null value, stops
            // the remaining fields from being filled, but the partial info is still delivered.
            val info = EthernetInfo("","","","",0, "", "")
            try {
                var ipAddress = EthernetUtil.getIpAddress(context)

                if (TextUtils.isEmpty(ipAddress)) {
                    ipAddress = NetworkUtils.getIPAddress(true)
                }

                if (TextUtils.isEmpty(ipAddress)) {
                    ipAddress = "0.0.0.0"
                }
                info.ipAddr = ipAddress!!



                var subMask = EthernetUtil.getSubMask(context)
                if (TextUtils.isEmpty(subMask)) {
                    subMask = NetworkUtils.getNetMaskByWifi()
                }
                info.subMask = subMask!!

                var gateway = EthernetUtil.getDefaultGateway(context)
                if (TextUtils.isEmpty(gateway)) {
                    gateway = NetworkUtils.getGatewayByWifi()
                }
                info.gateway = gateway!!

                info.dns = EthernetUtil.getDns(context)!!

                info.visa = EthernetUtil.getVisaAddress(context)!!

                // The MAC comes from the eth0 sysfs entry, with newlines stripped.
                val mac = FileIOUtils.readFile2String("/sys/class/net/eth0/address")
                info.mac = mac.replace("\n","")

                info.state = getNetWorkStatus(EthernetUtil.getEthernetConnectState(context))
            } catch (t: Throwable) {
                t.printStackTrace()
            }

            if (info.gateway == "0.0.0.0") info.gateway = ""
            if (info.subMask == "0.0.0.0") info.subMask = ""

            ThreadUtils.executeBySingle(EthernetInfoTask(info, callback))
        }

        fun checkIP(input: String, allowMulti: Boolean = false): Boolean {
            try {

                val arr = if (allowMulti) input.split(",") else listOf(input)

                for (ip in arr) {
                    val parts = ip.split(".")

                    if (parts.size != 4) {
                        return false
                    }

                    val p0 = parts[0].toInt()
                    val p1 = parts[1].toInt()
                    val p2 = parts[2].toInt()
                    val p3 = parts[3].toInt()

                    if (!(p0 >= 0 && p0 < 256 && p1 >= 0 && p1 < 256 && p2 >= 0 && p2 < 256 && p3 >= 0 && p3 < 256)) {
                        return false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return false
            }

            return true
        }

        fun applyEthernetConfig(context: Context, config: EthernetConfiguration, callback: EthernetConfigCallBack){
            // Looked up by the name "ethernet" and passed untyped to the tasks and to
            // EthernetUtil.
            val es = context.getSystemService("ethernet")

            // DHCP wins over auto, and auto over static. When none is set, no task runs and the
            // callback is never called.
            if(config.isDhcp){
                ThreadUtils.executeBySingle(EthernetDhcpTask(context, es, callback))
            }else if(config.isAuto){
                ThreadUtils.executeBySingle(EthernetAutoTask(config, context, es, callback))
            }else if(config.isStatic){
                // A failed check reports false with a null status at once, on the calling thread,
                // and shows a toast. Later results arrive on the UI thread.
                if (StringUtils.isEmpty(config.ipAddress) || !checkIP(config.ipAddress)) {
                    callback.onCallBack(EthernetConfigResult(false, null, null, null, null))
                    ToastUtils.showShort("IP Format Error.")
                    return
                }

                if (StringUtils.isEmpty(config.mask) || !checkIP(config.mask)) {
                    callback.onCallBack(EthernetConfigResult(false, null, null, null, null))
                    ToastUtils.showShort("Mask Format Error.")
                    return
                }

                if (StringUtils.isEmpty(config.gateway) || !checkIP(config.gateway)) {
                    callback.onCallBack(EthernetConfigResult(false, null, null, null, null))
                    ToastUtils.showShort("Gateway Format Error.")
                    return
                }

                if (StringUtils.isEmpty(config.dns)) config.dns = config.ipAddress.slice(0 until config.ipAddress.lastIndexOf(".")) + ".1"

                if (StringUtils.isEmpty(config.dns) || !checkIP(config.dns, true)) {
                    callback.onCallBack(EthernetConfigResult(false, null, null, null, null))
                    ToastUtils.showShort("DNS Format Error.")
                    return
                }

                thread {
                    // Runs off the calling thread. A conflict is reported as status 4, and nothing
                    // is applied.
                    if (EthernetUtil.checkConflict(config.ipAddress)) {
                        ThreadUtils.runOnUiThread {
                            callback.onCallBack(EthernetConfigResult(false, 4, null, null, null))
                        }
                    } else {
                        EthernetUtil.setStaticIp(context, es, config.ipAddress, config.mask, config.gateway, config.dns)
                        ThreadUtils.runOnUiThread {
                            callback.onCallBack(EthernetConfigResult(true, null, null, null, null))
                        }
                    }
                }
            }
        }

        /**
         * Codes 1 and 2 become 2, codes 0 and 3 become 0, and any other code is returned
         * unchanged, so 5 stays 5.
         */
        fun getNetWorkStatus(code: Int): Int {
            return when (code) {
                1, 2 -> 2
                0, 3 -> 0
                else -> code
            }
        }
    }

    interface EthernetInfoCallBack{
        fun onCallBack(result: EthernetInfo)
    }

    interface EthernetConfigCallBack{
        fun onCallBack(result: EthernetConfigResult)
    }

    class EthernetConfigResult(val isSuccess: Boolean, val status: Int?, val ip: String?, val mask: String?, val gateway: String?)
}
