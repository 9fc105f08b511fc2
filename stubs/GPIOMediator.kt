// Stand-in for the bench's GPIO board and two-line character display, which this machine lacks:
// the IP reset button reads pressed while the file buttonFile exists, and the display prints
// what it does.
package ralmeLor.gpio

import java.io.File

class GPIOMediator(private val buttonFile: String = "ip-reset-button")
{
    inner class MainGpioState
    {
        fun GetIpResetButtonState() = File(buttonFile).exists()
    }

    class Display
    {
        fun SwitchDisplayMonitoring(on: Boolean) = println("display: monitoring ${if (on) "on" else "off"}")
        fun Clear() = println("display: clear")
        fun WriteText(text: String) = println("display: $text")
        fun SetPosition(address: Int) = println("display: position 0x${address.toString(16)}")
    }

    val display = Display()

    fun GetMainGpioState() = MainGpioState()
}
