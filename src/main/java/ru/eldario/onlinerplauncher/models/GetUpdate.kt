/*
 * Gson fills this from the update answer, and every part is nullable, so readers must handle any
 * of them being absent.
 */
package ru.eldario.onlinerplauncher.models

// Answer of URL_UPDATE: the newest launcher and game APKs, the game's file list and its default configs
data class GetUpdate(
    val launcher: Version? = null,
    val client: Version? = null,
    val files: SampFiles? = null,
    val defaultCfgs: ArrayList<DefaultCfgs.DefaultCfg>? = null
) {
    data class Version(val versionCode: Int? = null, val name: String? = null, val url: String? = null)
}
