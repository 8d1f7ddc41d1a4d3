// Stand-in for the device's Ethernet service (getSystemService("ethernet")), which is the device's,
// not the app's: it keeps the port's settings in memory and answers the calls that EthernetUtil
// makes by reflection. A run installs it with Robolectric's setSystemService("ethernet", ...).
// While the port is on DHCP it has the lease given here, as a DHCP server would hand it out.
package standin

import android.net.IpConfiguration

class EthernetManager(
    private val dhcpAddress: String,
    private val dhcpMask: String,
    private val dhcpGateway: String,
    private val dhcpDns: String,
    var connectState: Int = 2
) {
    private var config: IpConfiguration? = null
    private val static get() = config?.staticIpConfiguration

    fun setConfiguration(iface: String, config: IpConfiguration) {
        // The interface name is ignored, so one configuration answers for every port, while
        // Android's service keeps a configuration per interface.
        this.config = config
    }

    fun getIpAddress(): String = static?.ipAddress?.address?.hostAddress ?: dhcpAddress

    fun getNetmask(): String = static?.ipAddress?.prefixLength?.let { prefix ->
        val mask = if (prefix == 0) 0 else -1 shl (32 - prefix)
        listOf(24, 16, 8, 0).joinToString(".") { (mask ushr it and 255).toString() }
    } ?: dhcpMask

    fun getGateway(): String = static?.let { it.gateway?.hostAddress ?: "" } ?: dhcpGateway

    fun getDns(): String = static?.dnsServers?.joinToString(",") { it.hostAddress ?: "" } ?: dhcpDns

    fun getEthernetConnectState() = connectState
}
