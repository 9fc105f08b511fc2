/*
 * Tests two Ethernet ports that are cabled to each other. Each port is moved into its own Linux
 * network namespace with a fixed address, a ping is sent across, and throughput is measured with
 * an iperf server and client. ETHPortCheck drives the sequence: it makes sure the IP reset button
 * is not stuck, has the operator plug the cable and press and release the button, then calls
 * CleanUp, SetUpInterface for each port, Ping and iperf, and compares the averaged client and
 * server rates with the configured minimum. Whatever the outcome, the finally block calls CleanUp,
 * restores the normal connection and the display, and waits for the operator to confirm.
 */
package ralmeLor.checks

import coroutines.IOContext
import ralmeLor.GetString
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import java.io.SequenceInputStream
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay

/**
 * Waits a second, then sends one ping with a one-second deadline from inside the given namespace;
 * it returns true only when ping exits with 0, which requires a reply over the link.
 */
private suspend fun Ping(fromNamespace: String, toIp: String) : Boolean
{
    val ping = "ip netns exec $fromNamespace ping -w 1 -c 1 $toIp"

    delay(1000)
    return __Runtime.exec(ping).waitFor() == 0
}

private const val __ServerNamespace = "ns_server"
private const val __ClientNamespace = "ns_client"
private const val __Interface1 = "eno1"
private const val __Interface2 = "eno2"
private const val __ServerIp = "192.168.1.1"
private const val __ClientIp = "192.168.1.2"
/**
 * Two addresses joined by a newline; the finally loop compares it for equality with each port's
 * whole GetIP result.
 */
private const val __DefaultIP = "192.168.0.188\n10.0.0.188"

private val __Runtime = Runtime.getRuntime()

/**
 * Exit codes are ignored, so this also runs when the namespaces do not exist, as before the test
 * starts. Deleting a namespace hands its physical interface back to the root namespace, and the
 * down/up afterwards resets each link.
 */
private fun CleanUp()
{
    __Runtime.exec("ip netns del $__ServerNamespace").apply { waitFor() }
    __Runtime.exec("ip netns del $__ClientNamespace").apply { waitFor() }

    __Runtime.exec("ip link set $__Interface1 down").apply { waitFor() }
    __Runtime.exec("ip link set $__Interface1 up").apply { waitFor() }

    __Runtime.exec("ip link set $__Interface2 down").apply { waitFor() }
    __Runtime.exec("ip link set $__Interface2 up").apply { waitFor() }

}

/**
 * All five commands run even after one fails, and the result is true only if every exit code was
 * 0. With each port in its own namespace, the kernel cannot deliver traffic between the two
 * addresses locally, so it has to cross the cable.
 */
private fun SetUpInterface(namespace: String, interfaceName: String, ip: String) : Boolean
{
    var res = mutableListOf<Int>()

    res.add(__Runtime.exec("ip link set $interfaceName down").waitFor())

    res.add(__Runtime.exec("ip netns add $namespace").waitFor())
    res.add(__Runtime.exec("ip link set $interfaceName netns $namespace").waitFor())
    res.add(__Runtime.exec("ip netns exec $namespace ip addr add dev $interfaceName $ip").waitFor())

    res.add(__Runtime.exec("ip netns exec $namespace ip link set dev $interfaceName up").waitFor())

    return res.all { it == 0}
}



suspend fun ETHPortCheck(interactor : CheckInteractor) : CheckResult
{
    // The button already reads as pressed before the operator has touched it. The answer No means
    // it is stuck and returns Error. Yes re-reads it and returns Error if it is still pressed. Any
    // other answer falls through to the test.
    if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
    {
        val result = interactor.ShowDialog(DialogType.Question, GetString("ETHPortCheckIPButtonPressed")).WaitAnswer()
        if (result.clickedButton == DialogButton.No)
        {
            interactor.LogError("ETHPortCheckIPButtonStucked")
            return CheckResult.Error
        }

        else if (result.clickedButton == DialogButton.Yes)
            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
            {
                interactor.LogError("ETHPortCheckIPButtonStucked")
                return CheckResult.Error
            }

    }
    else interactor.LogInfo("ETHPortCheckIPButtonNotPressed")

    // It is assigned inside try so that finally runs before the return. If try throws, the
    // exception leaves after finally and the !! below is never reached.
    var result : CheckResult? = null
    try
    {
        interactor.ShowDialog(DialogType.Info, GetString("ETHPortCheckPlugCabel"))
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(false)
        delay(2000)
        result = run {
            interactor.GPIOMediator.display.Clear()
            interactor.GPIOMediator.display.WriteText(GetString("ETHPortHoldResetBtn"))

            var t = 0

            // Polls every 10 ms. t counts polls, so after 1000 polls (at least 10 s) the dialog is
            // closed and shown again. A stop request returns Stopped, which still goes through
            // finally.
            while (!interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
            {
                if (interactor.IsStopped)
                    return@run CheckResult.Stopped

                delay(10)

                if (++t == 1000)
                {
                    interactor.CloseDialogAndClearAnswer()
                    interactor.ShowDialog(DialogType.Info, GetString("ETHPortCheckPlugCabel"))
                    t = 0
                }
            }

            // Waiting for release keeps the starting press from being read as an abort by the
            // button checks further down.
            while (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
                delay(10)

            interactor.GPIOMediator.display.Clear()
            interactor.GPIOMediator.display.WriteText(GetString("ETHPortCalculating"))
            CleanUp()
            interactor.LogInfo("PreparingPort", __Interface1)
            if (!SetUpInterface(__ServerNamespace, __Interface1, "$__ServerIp/24"))
            {
                interactor.LogError("CouldNotPrepare", __Interface1)
                return@run CheckResult.Error
            }

            delay(1000)

            // A press of the button between steps aborts with Error without logging a message.
            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
                return@run CheckResult.Error

            interactor.LogInfo("PreparingPort", __Interface2)
            if (!SetUpInterface(__ClientNamespace, __Interface2, "$__ClientIp/24"))
            {
                interactor.LogError("CouldNotPrepare", __Interface2)
                return@run CheckResult.Error
            }

            delay(3000)

            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
                return@run CheckResult.Error

            if (!Ping(__ServerNamespace, __ClientIp))
            {
                interactor.LogError("NetworkConfigurationIsWrong")
                return@run CheckResult.Error
            }

            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
                return@run CheckResult.Error

            interactor.LogInfo("SettingUpServer")
            // It is written by the server-reader coroutine and read only after
            // serverOutput.await(). It ends as the value of the last parseable bracket line, or
            // stays 0.0 if none parses, which halves the average.
            var serverSpeed = 0.0
            val server = __Runtime.exec("ip netns exec $__ServerNamespace iperf -s -f m -B $__ServerIp")
            val serverOutput = GlobalScope.async(IOContext) {
                // SequenceInputStream reads stdout to its end before it starts on stderr.
                SequenceInputStream(server.inputStream, server.errorStream).bufferedReader().forEachLine{
                    val line = it.trim()

                    // Only lines starting with "[" and holding a ']' are parsed. The
                    // token before the last one after the first ']' is read as Mbits/sec because
                    // of -f m. Lines that do not parse are logged.
                    if (!line.startsWith("[") || line.count { it == ']' } < 1)
                        return@forEachLine

                    // Example: "[  3]  0.0-10.0 sec  1.10 GBytes   943 Mbits/sec". Splitting on
                    // single spaces yields empty tokens for runs of spaces, but the second-to-last
                    // token is still "943".
                    val throughputLine = line.substring(line.indexOfFirst { it == ']' } + 1).trim().split(' ', '\t')

                    try
                    {
                        serverSpeed = throughputLine[throughputLine.size - 2].toDouble()
                        return@forEachLine
                    }
                    catch (e : NumberFormatException)
                    {

                    }

                    interactor.LogInfo("IperfServerMsg", line)
                }
            }

            // The server needs a moment to listen, or to fail, before it is checked and the client
            // connects; iperf's client exits with 0 even when its connection is refused.
            delay(1000)
            if (!server.isAlive)
            {
                // The process has already exited here, so exitValue() returns its code instead of
                // throwing.
                interactor.LogError("CouldNotSetUpServer", server.exitValue())
                return@run CheckResult.Error
            }

            if (interactor.GPIOMediator.GetMainGpioState().GetIpResetButtonState())
            {
                // Until the server has exited, its namespace and port cannot be given back.
                server.destroy()
                server.waitFor()
                return@run CheckResult.Error
            }

            interactor.LogInfo("RunningEthernetTest")

            val client = __Runtime.exec("ip netns exec $__ClientNamespace iperf -f m -c $__ServerIp -B $__ClientIp")
            val clientOutput = GlobalScope.async(IOContext) {
                SequenceInputStream(client.inputStream, client.errorStream).bufferedReader().use {
                    // Bracket lines whose rate parses are replaced by the number alone, and other
                    // lines are kept, so the same text serves for the speed and for the error log.
                    it.lineSequence().map {

                        if (!it.startsWith("[") || it.count { it == ']' } < 1)
                            return@map it

                        val throughputLine = it.substring(it.indexOfFirst { it == ']' } + 1).trim().split(' ', '\t')
                        try
                        {
                            return@map throughputLine[throughputLine.size - 2].toDouble().toString()
                        }
                        catch (e : NumberFormatException)
                        {

                        }

                        interactor.LogInfo("IperfClientMsg", it)
                        return@map it
                    }.joinToString("\n")
                }
            }

            // Awaiting the reader first drains the client's output to its end before waitFor.
            val clientReport = clientOutput.await()

            val code = client.waitFor()
            // The server prints its report when the client's connection ends. Unlike server.destroy(),
            // which closes its output at once, this only signals it, so the report is read up to its exit.
            server.toHandle().destroy()
            serverOutput.await()

            if (code != 0)
            {
                interactor.LogError("IperfFailed", code)
                interactor.LogError(clientReport)
                return@run CheckResult.Error
            }

            // average of the client and server measured throughput
            val speed = (clientReport.split(' ', '\t', '\n').last().toDouble() + serverSpeed) / 2.0
            if (speed < interactor.settings.ethernetMinSpeed)
            {
                interactor.LogError("ErrorSpeed", speed, interactor.settings.ethernetMinSpeed)
                return@run CheckResult.Error
            }

            interactor.LogSuccessRow("OkSpeed", speed)
            return@run CheckResult.Success
        }
    }
    finally
    {
        interactor.GPIOMediator.display.Clear()
        interactor.GPIOMediator.display.WriteText("Plug ethernet")

        interactor.GPIOMediator.display.SetPosition(0x40)
        interactor.GPIOMediator.display.WriteText("cable")
        // It runs here so the namespaces are removed after early returns and exceptions too.
        CleanUp()

        Communication.NetworkHelper.RecreateStaticConnection()
        // Refreshes every 100 ms while either port reports exactly __DefaultIP or both report an
        // empty string. It has no limit on tries.
        while (Communication.NetworkHelper.GetIP(__Interface1) == __DefaultIP
            || Communication.NetworkHelper.GetIP(__Interface2) == __DefaultIP
            || (Communication.NetworkHelper.GetIP(__Interface1) == "" && Communication.NetworkHelper.GetIP(__Interface2) == ""))
        {
            Communication.NetworkHelper.RefreshConnection(true)
            delay(100)
        }

        interactor.GPIOMediator.display.Clear()
        interactor.GPIOMediator.display.SwitchDisplayMonitoring(true)
        interactor.CloseDialogAndClearAnswer()
        // WaitAnswer suspends until the operator responds, so the check returns only after that.
        interactor.ShowDialog(DialogType.Info, GetString("ETHPortCheckFinished")).WaitAnswer()
    }

    return result!!
}
