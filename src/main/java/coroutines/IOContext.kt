package coroutines

import kotlinx.coroutines.Dispatchers

// The context for blocking reads, such as the output of a process.
val IOContext = Dispatchers.IO
