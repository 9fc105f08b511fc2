package Communication

import java.util.Properties

// The device's static network connection: the addresses of network.properties on its ports.
object NetworkHelper
{
    private val __Runtime = Runtime.getRuntime()

    private val __Ports = Properties().apply { ClassLoader.getSystemResourceAsStream("network.properties")!!.use { load(it) } }
        .map { (port, addresses) -> port.toString() to addresses.toString().split(' ') }

    private fun SetUpPort(port: String, addresses: List<String>)
    {
        __Runtime.exec("ip addr flush dev $port").waitFor()
        addresses.forEach { __Runtime.exec("ip addr add $it dev $port").waitFor() }
        __Runtime.exec("ip link set $port up").waitFor()
    }

    // The port's IPv4 addresses, one a line; "" when it has none or does not exist.
    fun GetIP(port: String) : String =
        __Runtime.exec("ip -4 -br addr show dev $port").inputStream.bufferedReader().readText().trim()
            .split(Regex("\\s+")).drop(2).joinToString("\n") { it.substringBefore('/') }

    fun RecreateStaticConnection() = __Ports.forEach { (port, addresses) -> SetUpPort(port, addresses) }

    // Sets up again each port that shows none of its addresses, or every port when force is true.
    fun RefreshConnection(force: Boolean) = __Ports.forEach { (port, addresses) ->
        if (force || GetIP(port).lines().let { shown -> addresses.none { it.substringBefore('/') in shown } })
            SetUpPort(port, addresses)
    }
}
