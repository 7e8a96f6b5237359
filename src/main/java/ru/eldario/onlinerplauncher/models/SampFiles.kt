/*
 * The game's files: one archive to download, plus a list whose entries may be null.
 */
package ru.eldario.onlinerplauncher.models

data class SampFiles(
    val archive: Archive = Archive(),
    val list: ArrayList<SampFile?> = arrayListOf()
) {
    // size is in kilobytes
    data class Archive(val url: String = "", val name: String = "", val size: Long = 0)
}
