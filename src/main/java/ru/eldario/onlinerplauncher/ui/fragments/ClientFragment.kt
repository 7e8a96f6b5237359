/*
 * Game settings tab with a nick field and buttons for an update check, a reinstall and a config
 * reset. Update check and reinstall go to the IClientFragment host, while reset rebuilds the
 * config cache and opens the install screen itself. Two local broadcasts drive the screen: one
 * switches the update button and spinner, and the other asks the host to reset settings after
 * configs finish downloading. The nick is read from the ini only when storage permission is
 * granted, and every edit goes back through HomeActivity.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.Manifest
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.DefaultCfgs
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.InstallFragment

class ClientFragment : BaseFragment() {

    interface IClientFragment {
        fun reInstallGame()
        fun resetSettings()
        fun checkForUpdates()
    }

    /**
     * Set only by newInstance; while it is null the update and reinstall buttons and the config
     * receiver do nothing.
     */
    private var listener: IClientFragment? = null

    // btnCheckForUpdated: 1 while a check runs, 2 when it is done
    private val settingsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Any value other than 1, including a missing extra that reads as 0, enables the
            // button again and hides the spinner.
            if (intent.getIntExtra("btnCheckForUpdated", 0) == 1) showCheckForUpdating() else showCheckForUpdated()
        }
    }

    // Once the default configs are in place the graphics tab reads them again
    private val configsReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only a successful download of type 4 counts, and other statuses or types on the same
            // action are ignored.
            if (intent.getIntExtra("setStatusMessage", 0) == DownloadManager.STATUS_SUCCESSFUL &&
                intent.getIntExtra("downloadType", 0) == 4
            ) listener?.resetSettings()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_client, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.btnCheckForUpdated).setOnClickListener { listener?.checkForUpdates() }
        view.findViewById<Button>(R.id.btnReInstall).setOnClickListener { listener?.reInstallGame() }
        view.findViewById<Button>(R.id.btnReset).setOnClickListener {
            // Rebuilds the config cache from the last cached update answer, using an empty list
            // when there is none, then asks InstallFragment to fetch those configs through the
            // download_configs extra.
            val sharedPref = SharedPref.getInstance(requireActivity())
            // With nothing cached, loadString gives an empty string, which Gson parses to null,
            // hence the update?. below.
            val update = Gson().fromJson(sharedPref.loadString(SharedPref.CACHE_CLIENT_UPDATE), GetUpdate::class.java)
            sharedPref.saveString(SharedPref.CACHE_DEFAULT_CFGS, Gson().toJson(DefaultCfgs(update?.defaultCfgs ?: arrayListOf())))
            val intent = Intent().putExtra("download_configs", true)
            (activity as HomeActivity).showInstallFragment(InstallFragment.newInstance(intent), "InstallFragment")
        }
        view.findViewById<EditText>(R.id.etNick).addTextChangedListener(object : TextWatcher {
            // Every change, including the setText in initIniFile, is passed to putIni under
            // section samp, key nick.
            override fun afterTextChanged(s: Editable?) {
                (activity as? HomeActivity)?.putIni("samp", "nick", s.toString())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        // Without write permission the ini is not read here; initIniFile is public and can be
        // called again once permission exists.
        if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) initIniFile()
    }

    override fun onStart() {
        super.onStart()
        // The receivers listen only between onStart and onStop, so broadcasts sent while the
        // fragment is stopped are not seen.
        LocalBroadcastManager.getInstance(requireContext()).apply {
            registerReceiver(settingsReceiver, IntentFilter("ru.eldario.onlinerplauncher.settings.receiver"))
            registerReceiver(configsReceiver, IntentFilter("ru.eldario.onlinerplauncher.update.ui.install_fragment"))
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireContext()).apply {
            unregisterReceiver(settingsReceiver)
            unregisterReceiver(configsReceiver)
        }
    }

    fun initIniFile() {
        // Returns early when there is no HomeActivity or getIni gives null, leaving the field
        // unchanged.
        val nick = (activity as? HomeActivity)?.getIni("samp", "nick") ?: return
        view?.findViewById<EditText>(R.id.etNick)?.setText(nick)
    }

    // May be called off the main thread
    fun hideKeyboard() {
        // activity is read again inside the runnable because the fragment may have detached by the
        // time the runnable runs.
        activity?.runOnUiThread {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.hideSoftInputFromWindow(view?.windowToken, 0)
        }
    }

    /**
     * Disables the button and shows the spinner while a check runs, so the button cannot start
     * another check.
     */
    private fun showCheckForUpdating() {
        view?.findViewById<Button>(R.id.btnCheckForUpdated)?.isEnabled = false
        view?.findViewById<ProgressBar>(R.id.pbCheckForUpdated)?.visibility = View.VISIBLE
    }

    fun showCheckForUpdated() {
        view?.findViewById<Button>(R.id.btnCheckForUpdated)?.isEnabled = true
        view?.findViewById<ProgressBar>(R.id.pbCheckForUpdated)?.visibility = View.GONE
    }

    companion object {
        @JvmStatic
        fun newInstance(listener: IClientFragment, position: Int) = ClientFragment().apply {
            this.listener = listener
            arguments = Bundle(1).apply { putInt("position", position) }
        }
    }
}
