package ru.eldario.onlinerplauncher.models

// path is relative to Android/ and ends with the file's name
data class SampFile(
    val name: String = "",
    val path: String = "",
    val url: String = "",
    val hash: String = "",
    val checkExists: Boolean = false,
    val checkHash: Boolean = false
)
