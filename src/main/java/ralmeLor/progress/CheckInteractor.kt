package ralmeLor.progress

import kotlinx.coroutines.CompletableDeferred
import ralmeLor.GetString
import ralmeLor.Settings
import ralmeLor.gpio.GPIOMediator
import ralmeLor.progress.dialog.Dialog
import ralmeLor.progress.dialog.DialogAnswer
import ralmeLor.progress.dialog.DialogButton
import ralmeLor.progress.dialog.DialogType
import java.io.InputStream
import java.io.PrintStream
import kotlin.concurrent.thread

// What a check shows the operator and asks of them, on the console. Each line of input answers the
// open dialog: y is Yes, n is No, any other line Ok.
class CheckInteractor(val settings: Settings, val GPIOMediator: GPIOMediator, input: InputStream = System.`in`, private val output: PrintStream = System.out)
{
    // Set when the operator stops the program.
    @Volatile var IsStopped = false

    // The answer to the open dialog; an answer that nobody waited for is dropped when it closes.
    @Volatile private var __Answer = CompletableDeferred<DialogAnswer>()

    init
    {
        thread(isDaemon = true) {
            input.bufferedReader().forEachLine {
                __Answer.complete(DialogAnswer(when (it.trim()) { "y" -> DialogButton.Yes; "n" -> DialogButton.No; else -> DialogButton.Ok }))
            }
        }
    }

    fun ShowDialog(type: DialogType, text: String) : Dialog
    {
        output.println(if (type == DialogType.Question) "$text [y/n]" else text)
        return Dialog { __Answer.await().also { CloseDialogAndClearAnswer() } }
    }

    fun CloseDialogAndClearAnswer()
    {
        __Answer = CompletableDeferred()
    }

    fun LogInfo(key: String, vararg args: Any) = Log("INFO", key, args)

    fun LogError(key: String, vararg args: Any) = Log("ERROR", key, args)

    fun LogSuccessRow(key: String, vararg args: Any) = Log("SUCCESS", key, args)

    // Fills the text's placeholders {0}, {1}, ... with the arguments.
    private fun Log(mark: String, key: String, args: Array<out Any>) =
        output.println("[$mark] " + args.foldIndexed(GetString(key)) { i, text, arg -> text.replace("{$i}", "$arg") })
}
