package com.galbero.vna

import com.galbero.core.IOUtil
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NetworkTest : AppTestBase() {
    /**
     * Sent with no payload; the answer must be JSON and not null.
     */
    private fun info() = JSONObject(bridge("getEthernetInfo", null)!!)

    private fun apply(vararg config: Pair<String, Any>) = JSONObject(bridge("applyEthernetConfig", JSONObject(config.toMap()).toString())!!)

    private fun static(ip: String, mask: String, gateway: String, dns: String) =
        apply("isStatic" to true, "ipAddress" to ip, "mask" to mask, "gateway" to gateway, "dns" to dns)

    @Test
    fun ethernetInfoComesFromThePortWithTheStateFolded() {
        // State 1 is "connecting" on EthernetUtil's scale, which IOUtil.getNetWorkStatus folds to
        // 2.
        ethernet!!.connectState = 1
        val info = info()
        assertEquals("192.168.7.20", info.getString("ipAddr"))
        assertEquals("255.255.255.0", info.getString("subMask"))
        assertEquals("192.168.7.1", info.getString("gateway"))
        assertEquals("192.168.7.1", info.getString("dns"))
        assertEquals("TCPIP0::192.168.7.20::inst0::INSTR", info.getString("visa"))
        // The state is read last, after the MAC address, which the device's sysfs gives
        assertEquals(if (File("/sys/class/net/eth0/address").exists()) 2 else 0, info.getInt("state"))
    }

    @Test
    fun withoutTheEthernetServiceTheInfoFallsBack() {
        // Without the service, every EthernetUtil getter returns null.
        shadowOf(app).setSystemService("ethernet", null)
        val info = info()
        // Only loopback is up where the tests run: no address of any interface
        assertEquals("0.0.0.0", info.getString("ipAddr"))
        // Fields that are missing come back as empty strings, not as null.
        assertEquals("", info.getString("subMask"))
        assertEquals("", info.getString("gateway"))
        assertEquals("", info.getString("visa"))
        assertEquals(0, info.getInt("state"))
    }

    @Test
    fun staticSettingsAreCheckedBeforeTheyAreApplied() {
        // In order: an address with three parts, a mask part of 256, an empty gateway, and a DNS
        // list with a non-address entry. Each fails with a null status.
        for (bad in listOf(static("10.9.8", "255.255.255.0", "10.9.8.254", ""), static("10.9.8.7", "255.256.0.0", "10.9.8.254", ""),
            static("10.9.8.7", "255.255.255.0", "", ""), static("10.9.8.7", "255.255.255.0", "10.9.8.254", "10.9.8.1,x"))) {
            assertFalse(bad.getBoolean("isSuccess"))
            assertTrue(bad.isNull("status"))
        }
        val conflict = static("127.0.0.1", "255.0.0.0", "127.0.0.254", "")
        assertFalse(conflict.getBoolean("isSuccess"))
        assertEquals(4, conflict.getInt("status"))
        // The conflict left the port's address untouched.
        assertEquals("192.168.7.20", ethernet!!.getIpAddress())

        assertTrue(static("10.9.8.7", "255.255.255.0", "10.9.8.254", "").getBoolean("isSuccess"))
        assertEquals(listOf("10.9.8.7", "255.255.255.0", "10.9.8.254", "10.9.8.1"),
            ethernet!!.run { listOf(getIpAddress(), getNetmask(), getGateway(), getDns()) })
    }

    @Test
    fun dhcpAndAutoAnswerWithTheAddressThePortGot() {
        // Static settings first, so that the DHCP change has something to undo.
        static("10.9.8.7", "255.255.255.0", "10.9.8.254", "10.9.8.1")
        val dhcp = apply("isDhcp" to true)
        assertTrue(dhcp.getBoolean("isSuccess"))
        assertEquals("192.168.7.20", dhcp.getString("ip"))
        assertEquals("255.255.255.0", dhcp.getString("mask"))
        val auto = apply("isAuto" to true)
        assertTrue(auto.getBoolean("isSuccess"))
        assertTrue(auto.getString("ip").matches(Regex("169\\.254\\.\\d+\\.\\d+")))
        // The auto task always sets a /16 mask.
        assertEquals("255.255.0.0", auto.getString("mask"))
        // The port holds the same address that the answer named.
        assertEquals(auto.getString("ip"), ethernet!!.getIpAddress())
    }

    @Test
    fun checkIpAndStatusRules() {
        // Both ends of the octet range are accepted.
        assertTrue(IOUtil.checkIP("0.0.0.0") && IOUtil.checkIP("255.255.255.255"))
        // Rejected in turn: too few or too many parts, an out-of-range or negative part, letters,
        // the empty string, and a list when lists are not allowed.
        for (bad in listOf("1.2.3", "1.2.3.4.5", "256.1.1.1", "1.-1.1.1", "a.b.c.d", "", "1.2.3.4,5.6.7.8")) assertFalse(bad, IOUtil.checkIP(bad))
        // With the second argument true, a comma-separated list passes only if every entry is an
        // address.
        assertTrue(IOUtil.checkIP("1.2.3.4,5.6.7.8", true))
        assertFalse(IOUtil.checkIP("1.2.3.4,5.6.7", true))
        // States 0 and 3 fold to 0, 1 and 2 fold to 2, and other values such as 7 pass through
        // unchanged.
        assertEquals(listOf(0, 2, 2, 0, 7), listOf(0, 1, 2, 3, 7).map { IOUtil.getNetWorkStatus(it) })
    }

    /** Asks for host.local's address on 127.0.0.1:5353 as a legacy unicast query; the address, or null. */
    private fun resolve(host: String, tries: Int): ByteArray? = DatagramSocket().use { socket ->
        val query = ByteArrayOutputStream().apply {
            write(byteArrayOf(0x12, 0x34, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
            // Each name part is written as its length byte, then its characters: "vna-test" as 8
            // and eight bytes, then "local" as 5 and five bytes.
            for (label in listOf(host, "local")) { write(label.length); write(label.toByteArray()) }
            write(byteArrayOf(0, 0, 1, 0, 1))
        }.toByteArray()
        // Each try waits half a second, so 40 tries allow about 20 seconds.
        socket.soTimeout = 500
        repeat(tries) {
            socket.send(DatagramPacket(query, query.size, InetAddress.getLoopbackAddress(), 5353))
            val answer = DatagramPacket(ByteArray(1500), 1500)
            try {
                socket.receive(answer)
                // A reply counts only if it starts with the query's first two bytes; any other
                // reply uses up the try.
                if (answer.data[0] == 0x12.toByte() && answer.data[1] == 0x34.toByte()) return answer.data.copyOf(answer.length)
            } catch (e: SocketTimeoutException) {
            }
        }
        null
    }

    @Test
    fun mdnsAnswersForTheHostOnLoopbackUntilUnregistered() {
        // No answer is expected, so send is used instead of bridge.
        send("registerMDNS", JSONObject(mapOf("ip" to "127.0.0.1", "host" to "vna-test")).toString())
        // The responder answers once it has probed the name: seconds after it starts
        val answer = resolve("vna-test", 40)!!
        assertTrue(answer.toList().windowed(4).contains(listOf<Byte>(127, 0, 0, 1)))
        send("unregisterMDNS", null)
        // Gives the responder a second to stop answering.
        Thread.sleep(1000)
        // Four tries, about two seconds in all, must all go unanswered.
        assertEquals(null, resolve("vna-test", 4))
    }
}
