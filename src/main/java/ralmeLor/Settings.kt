package ralmeLor

import java.io.File
import java.util.Properties

class Settings(val ethernetMinSpeed: Double)

// Reads the settings file at path, or the bundled settings.properties when there is none.
fun LoadSettings(path: String?) : Settings
{
    val properties = Properties()
    (path?.let { File(it).inputStream() } ?: ClassLoader.getSystemResourceAsStream("settings.properties")!!).use { properties.load(it) }
    return Settings(properties.getProperty("ethernetMinSpeed").toDouble())
}
