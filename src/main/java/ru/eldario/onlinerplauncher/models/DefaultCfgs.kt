/*
 * Wraps the default config list so it can be cached as one JSON object; the list starts empty.
 */
package ru.eldario.onlinerplauncher.models

// Default game configs: each is downloaded and moved to Android/<path><file name>
data class DefaultCfgs(val defaultCfgs: ArrayList<DefaultCfg> = arrayListOf()) {
    data class DefaultCfg(val url: String? = null, val path: String? = null)
}
