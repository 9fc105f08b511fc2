package ralmeLor.progress.dialog

enum class DialogType { Question, Info }

enum class DialogButton { Yes, No, Ok }

class DialogAnswer(val clickedButton: DialogButton)

class Dialog(private val answer: suspend () -> DialogAnswer)
{
    // Suspends until the open dialog has its answer.
    suspend fun WaitAnswer() = answer()
}
