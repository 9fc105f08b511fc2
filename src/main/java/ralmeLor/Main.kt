package ralmeLor

import kotlinx.coroutines.runBlocking
import ralmeLor.checks.ETHPortCheck
import ralmeLor.gpio.GPIOMediator
import ralmeLor.progress.CheckInteractor

// Runs the Ethernet port check. The argument, if any, names the settings file.
fun main(args: Array<String>) = runBlocking {
    val interactor = CheckInteractor(LoadSettings(args.firstOrNull()), GPIOMediator())
    // Ctrl+C stops the check, and the program exits once the check has ended.
    val main = Thread.currentThread()
    Runtime.getRuntime().addShutdownHook(Thread { interactor.IsStopped = true; main.join() })
    println(ETHPortCheck(interactor))
}
