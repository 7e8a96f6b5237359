/*
 * Server list tab. It first checks whether the game's ini exists and shows the cached list at
 * once. It then fetches a fresh list on the IO scheduler, caches it, and shows it on the main
 * thread. Every refresh builds a new ServerAdapter from the current list, listener and ini flag.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File

import ru.eldario.onlinerplauncher.Api
import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.Server
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.adapter.ServerAdapter

class OurServersFragment : BaseFragment() {

    /**
     * Set only by newInstance; while it is null no adapter is ever set and the list stays empty.
     */
    private var listener: ServerAdapter.IServerAdapter? = null
    private var servers: MutableList<Server> = arrayListOf()
    private var isIniFileExists = false
    private val disposable = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_our_servers, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<RecyclerView>(R.id.rvServers).layoutManager = LinearLayoutManager(context)
        view.findViewById<TextView>(R.id.tvIniMissing).setOnClickListener { listener?.showSettingsFragment() }
        initIniFile()
        changeData()
    }

    // Whether the game's ini exists decides what a tap on a server may do
    fun initIniFile() {
        // HomeActivity.fileName is checked on every call, so calling this again after the ini
        // appears updates both the hint and the rows.
        isIniFileExists = File(HomeActivity.fileName).exists()
        view?.findViewById<TextView>(R.id.tvIniMissing)?.visibility = if (isIniFileExists) View.GONE else View.VISIBLE
        showServers()
    }

    // The cached list shows at once, the list from URL_ONLINE_API replaces it when it arrives
    fun changeData() {
        val sharedPref = SharedPref.getInstance(activity ?: return)
        val type = object : TypeToken<ArrayList<Server>>() {}.type
        // With nothing cached, loadString gives an empty string, Gson returns null for it, and the
        // list keeps its current contents.
        Gson().fromJson<MutableList<Server>>(sharedPref.loadString(SharedPref.SERVERS_LIST), type)?.let {
            servers = it
            showServers()
        }
        // Added to the composite so that onDestroyView can drop the request; errors are only
        // logged, and the cached list stays on screen.
        disposable.add(
            Api.getInstance().getServers(sharedPref.loadString(SharedPref.URL_ONLINE_API))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The fresh list is cached before it is shown, so the next changeData starts
                    // from it.
                    sharedPref.saveString(SharedPref.SERVERS_LIST, Gson().toJson(it))
                    servers = it
                    showServers()
                }, { Log.i("mainLogs", "OSF: getServers(): ERROR - $it") })
        )
    }

    private fun showServers() {
        val listener = listener ?: return
        // view is null before onViewCreated and after onDestroyView, and then no adapter is set.
        view?.findViewById<RecyclerView>(R.id.rvServers)?.adapter = ServerAdapter(servers, listener, isIniFileExists)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear disposes pending requests but keeps the composite usable when the view is created
        // again.
        disposable.clear()
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: ServerAdapter.IServerAdapter) = OurServersFragment().apply {
            this.listener = listener
        }
    }
}
