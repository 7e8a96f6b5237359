/*
 * Fetches JSON from a given URL and turns it into the update, server-list or donate model with one
 * shared Gson. Each public call returns a cold Observable, so nothing is fetched until it is
 * subscribed. The blocking request then runs on whatever scheduler the caller subscribes on, and
 * HTTP or parse errors arrive through onError.
 */
package ru.eldario.onlinerplauncher

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import java.net.HttpURLConnection
import java.net.URL
import ru.eldario.onlinerplauncher.models.Donate
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.models.Server

class Api private constructor() {

    private val gson = Gson()

    fun getUpdates(url: String?): Observable<GetUpdate> =
        Observable.fromCallable { gson.fromJson(get(url), GetUpdate::class.java) }

    fun getServers(url: String?): Observable<MutableList<Server>> =
        Observable.fromCallable {
            gson.fromJson<MutableList<Server>>(get(url), object : TypeToken<ArrayList<Server>>() {}.type)
        }

    fun checkDonate(url: String?): Observable<Donate> =
        Observable.fromCallable { gson.fromJson(get(url), Donate::class.java) }

    private fun get(url: String?): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // Any status but 200 becomes an IOException, so an error page is never handed to Gson;
            // finally closes the connection in both cases.
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw java.io.IOException("HTTP ${connection.responseCode} for $url")
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        private val instance = Api()

        fun getInstance(): Api = instance
    }
}
