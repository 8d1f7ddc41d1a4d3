/*
 * Reads and changes the eth0 port's settings. The getters look the service up by name on every
 * call and invoke a method with no arguments by name, casting the untyped result. The setters
 * invoke setConfiguration on the object they are given, with an IpConfiguration built from address
 * strings. Nothing is cached between calls.
 */
package com.galbero.util

import android.content.Context
import android.net.IpConfiguration
import android.net.LinkAddress
import android.net.StaticIpConfiguration
import java.io.IOException
import java.net.InetAddress

/**
 * The device's Ethernet service (getSystemService("ethernet")) is reached by reflection, as such
 * devices' EthernetManager offers it. Without the service the getters answer null.
 */
object EthernetUtil {
    private const val INTERFACE = "eth0"
    private const val PROBE_TIMEOUT_MS = 1000

    /**
     * Takes the first public method with the right name and argument count, whatever its parameter
     * types. A null es or no matching method gives null without any call being made.
     */
    private fun call(es: Any?, name: String, vararg args: Any?): Any? =
        es?.javaClass?.methods?.firstOrNull { it.name == name && it.parameterTypes.size == args.size }?.invoke(es, *args)

    /**
     * The getters pass no arguments, so only a no-argument method with that name matches.
     */
    private fun service(context: Context?, name: String) = call(context?.getSystemService("ethernet"), name)

    /**
     * A null result stays null through the cast.
     */
    fun getIpAddress(context: Context?) = service(context, "getIpAddress") as String?

    fun getSubMask(context: Context?) = service(context, "getNetmask") as String?

    fun getDefaultGateway(context: Context?) = service(context, "getGateway") as String?

    // Several servers are joined by commas
    fun getDns(context: Context?) = service(context, "getDns") as String?

    fun getVisaAddress(context: Context?) = getIpAddress(context)?.let { "TCPIP0::$it::inst0::INSTR" }

    // 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    fun getEthernetConnectState(context: Context?) = service(context, "getEthernetConnectState") as Int? ?: 0

    // Whether another host answers at that address
    fun checkConflict(ip: String): Boolean = try {
        // Waits up to PROBE_TIMEOUT_MS; a host that stays silent for that long counts as no
        // conflict.
        InetAddress.getByName(ip).isReachable(PROBE_TIMEOUT_MS)
    } catch (e: IOException) {
        // An address that cannot be resolved or probed also reads as free.
        false
    }

    fun setStaticIp(context: Context, es: Any?, ip: String, mask: String, gateway: String, dns: String) {
        val prefixLength = mask.split(".").sumOf { Integer.bitCount(it.toInt()) }
        val staticConfig = StaticIpConfiguration.Builder()
            .setIpAddress(LinkAddress(InetAddress.getByName(ip), prefixLength))
            .setGateway(gateway.takeIf { it.isNotEmpty() }?.let { InetAddress.getByName(it) })
            .setDnsServers(dns.split(",").filter { it.isNotBlank() }.map { InetAddress.getByName(it.trim()) })
            .build()
        // setConfiguration is invoked on es with the interface name and the built configuration.
        call(es, "setConfiguration", INTERFACE, IpConfiguration.Builder().setStaticIpConfiguration(staticConfig).build())
    }

    fun setDhcp(es: Any?) {
        // A configuration built with nothing set carries no static address; this is what setDhcp
        // passes.
        call(es, "setConfiguration", INTERFACE, IpConfiguration.Builder().build())
    }
}
