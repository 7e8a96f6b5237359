package ru.eldario.onlinerplauncher.models

// Answer of URL_DONATE_API: a payment page url, or an error message
data class Donate(val status: String? = null, val url: String? = null, val message: String? = null)
