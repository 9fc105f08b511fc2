/*
 * Runs ETHPortCheck against the stubs/ethernet-ports process, with the reset button simulated by a
 * file under target and the operator's answers fed from a stream. Check starts the stub and runs
 * the check beside an act coroutine that plays the operator. It removes the stub and the button
 * file whatever the outcome. Tests assert the result, logged texts and the addresses NetworkHelper
 * reports afterwards.
 */
package ralmeLor.checks

import Communication.NetworkHelper
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import ralmeLor.GetString
import ralmeLor.LoadSettings
import ralmeLor.Settings
import ralmeLor.gpio.GPIOMediator
import ralmeLor.progress.CheckInteractor
import ralmeLor.progress.CheckResult
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.PrintStream
import java.io.SequenceInputStream

class ETHPortCheckTest
{
    private val button = File("target/ip-reset-button")

    // The operator's lines: first, then an empty one every 0.1 s.
    private fun Answers(first: String) = SequenceInputStream(first.byteInputStream(), object : InputStream()
    {
        // Each read blocks 0.1 s and yields a newline, so the stream never ends and every later
        // line is empty, which the interactor takes as Ok.
        override fun read() = '\n'.code.also { Thread.sleep(100) }
        override fun read(b: ByteArray, off: Int, len: Int) = 1.also { b[off] = read().toByte() }
    })

    // Runs the check with stubs/ethernet-ports started with ports; act plays the operator, who also
    // presses the button as soon as the check logs pressAt.
    private fun Check(ports: String = "", settings: Settings = LoadSettings(null), answer: String = "", pressAt: String? = null, act: suspend (CheckInteractor) -> Unit = ::PressButton) = runBlocking {
        val stub = ProcessBuilder("stubs/ethernet-ports", ports).start()
        val log = object : ByteArrayOutputStream()
        {
            // The whole log is searched on each write, so the button appears as soon as pressAt is
            // logged.
            override fun write(b: ByteArray, off: Int, len: Int) = super.write(b, off, len).also { if (pressAt != null && toString().contains(pressAt)) button.createNewFile() }
        }
        val interactor = CheckInteractor(settings, GPIOMediator(button.path), Answers(answer), PrintStream(log, true))
        try
        {
            val result = async { ETHPortCheck(interactor) }
            // The check and act share runBlocking's single thread, so the check makes progress
            // only while act suspends.
            act(interactor)
            result.await() to log.toString()
        }
        finally
        {
            stub.destroy()
            button.delete()
        }
    }

    // Presses and releases the button once the check waits for it.
    private suspend fun PressButton(interactor: CheckInteractor)
    {
        delay(3000)
        button.createNewFile()
        delay(300)
        button.delete()
    }

    private fun AssertStaticAddresses()
    {
        assertEquals("192.168.10.188", NetworkHelper.GetIP("eno1"))
        assertEquals("192.168.20.188", NetworkHelper.GetIP("eno2"))
    }

    @Test
    fun SpeedAboveMinimumSucceeds()
    {
        val (result, log) = Check()
        assertEquals(CheckResult.Success, result, log)
        // Only the text before the {0} placeholder is matched, since the measured speed varies.
        assertTrue(log.contains("[SUCCESS] " + GetString("OkSpeed").substringBefore("{0}")), log)
        AssertStaticAddresses()
    }

    @Test
    fun SpeedBelowMinimumFails()
    {
        // With Double.MAX_VALUE as the minimum, any measured speed falls below it.
        val (result, log) = Check(settings = Settings(Double.MAX_VALUE))
        assertEquals(CheckResult.Error, result, log)
        assertTrue(log.contains("[ERROR] " + GetString("ErrorSpeed").substringBefore("{0}")), log)
    }

    @Test
    fun ButtonPressedAfterServerStartEndsServer()
    {
        val (result, log) = Check(pressAt = GetString("SettingUpServer"))
        assertEquals(CheckResult.Error, result, log)
        // No descendant process whose command ends in iperf may still be running.
        assertTrue(ProcessHandle.current().descendants().noneMatch { it.info().command().orElse("").endsWith("iperf") }, log)
    }

    @Test
    fun ButtonPressedAtStartIsStuck()
    {
        for (answer in listOf("n\n", "y\n"))
        {
            button.createNewFile()
            // An act that does nothing leaves the button pressed for the whole check.
            val (result, log) = Check(answer = answer) { }
            assertEquals(CheckResult.Error, result, log)
            assertTrue(log.contains("[ERROR] " + GetString("ETHPortCheckIPButtonStucked")), log)
        }
    }

    @Test
    fun StoppingWhileWaitingForButtonRestoresPorts()
    {
        // Setting IsStopped after 3 s stands in for Ctrl+C while the check waits for the button.
        val (result, log) = Check { delay(3000); it.IsStopped = true }
        assertEquals(CheckResult.Stopped, result, log)
        AssertStaticAddresses()
    }

    @Test
    fun UnpluggedCableFailsPing()
    {
        val (result, log) = Check("unplugged")
        assertEquals(CheckResult.Error, result, log)
        assertTrue(log.contains("[ERROR] " + GetString("NetworkConfigurationIsWrong")), log)
    }
}
