package ralmeLor

import java.util.Properties

private val __Strings = Properties().apply { ClassLoader.getSystemResourceAsStream("strings.properties")!!.use { load(it) } }

// The text for a key of strings.properties. A key with no text comes back as it is.
fun GetString(key: String) : String = __Strings.getProperty(key, key)
