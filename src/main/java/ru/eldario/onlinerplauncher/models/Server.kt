/*
 * One row of the server list; all fields have defaults, so fields missing from the JSON keep them.
 */
package ru.eldario.onlinerplauncher.models

data class Server(
    val serverid: Int = 0,
    val name: String = "",
    val ip: String = "",
    val port: String = "",
    val online: Int = 0
) {
    // The shop's spinner shows the name and finds the server by it
    override fun toString(): String = name
}
