/*
 * Shows a top-up form with a nickname, a sum, an email and a game server picked from a spinner,
 * and sends it to a donate endpoint whose reply URL opens in WebViewActivity. The server list
 * comes first from a JSON cache in SharedPref and is then refreshed through Api. Each list goes
 * through setSpinnerAdapter, which puts a placeholder entry first. Every text watcher and the
 * spinner listener call setButtonReplenishEnabled, which gates the submit button. The nickname can
 * be prefilled from the ini file once WRITE_EXTERNAL_STORAGE is granted through EasyPermissions,
 * and all Rx subscriptions share one CompositeDisposable that is cleared with the view.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.net.URLEncoder

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.Api
import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.Server
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.InstallFragment
import ru.eldario.onlinerplauncher.ui.WebViewActivity

/**
 * Implements EasyPermissions callbacks so that the result forwarded in onRequestPermissionsResult
 * comes back to onPermissionsGranted or onPermissionsDenied.
 */
class ShoppingFragment: Fragment(), EasyPermissions.PermissionCallbacks {

    companion object {
        @JvmStatic
        fun newInstance(): ShoppingFragment = ShoppingFragment().apply {
            // Each new instance carries the creation time in milliseconds under "ORDER_ID".
            arguments = Bundle(1).apply {
                this.putLong("ORDER_ID", System.currentTimeMillis())
            }
        }
    }

    /**
     * Holds the server-list fetch and every donate check started by the button, so onDestroyView
     * can cancel them together.
     */
    val disposable = CompositeDisposable()
    /**
     * Stays null until the cache or the network supplies a list; the click handler looks up the
     * chosen spinner name in it.
     */
    private var servers: MutableList<Server>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_shopping, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // servers list

        val type = object : TypeToken<MutableList<Server>>() {}.type
        // Parses the list saved by the last successful fetch, so the spinner can show servers
        // before the network answers; if parsing gives null, the check below skips it.
        servers = Gson().fromJson(SharedPref.getInstance(activity!!).loadString(SharedPref.SERVERS_LIST), type)
        val sharedPref = SharedPref.getInstance(activity!!)
        // The fetch runs on the io scheduler and answers on the main thread because it fills
        // views. On success it re-caches the list, replaces servers and rebuilds the spinner; a
        // failure is only logged, so the cached list stays.
        disposable.add(
                Api.getInstance().getServers(sharedPref.loadString(SharedPref.URL_ONLINE_API))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                {
                                    // The fragment may be detached when the answer arrives, and
                                    // SharedPref needs the activity as context.
                                    if (activity != null)
                                        SharedPref.getInstance(activity!!).saveString(SharedPref.SERVERS_LIST, Gson().toJson(it))
                                    servers = it
                                    setSpinnerAdapter(it)
                                },
                                {Log.i("mainLogs","SF: getServers(): ERROR - $it")}
                        )
        )
        // Runs right after subscribing, so the cached list normally fills the spinner first and
        // the network result replaces it later.
        if (servers != null) setSpinnerAdapter(servers!!)

        // ini file

        if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            initIniFile()
        } else {
            // When the user allows the request, onPermissionsGranted calls initIniFile, so the
            // nickname is still prefilled.
            EasyPermissions.requestPermissions(this, getString(R.string.error_rg), InstallFragment.WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // common part

        requireView().findViewById<EditText>(R.id.etAccount)
                .addTextChangedListener(object : TextWatcher {
                    // If the text holds any disallowed character, the field is rewritten with only
                    // the allowed ones, and that setText fires this watcher again. For example,
                    // "ab!c" becomes "abc", the second pass finds every character allowed and
                    // refreshes the button. Empty text keeps isEnglish true and only refreshes the
                    // button.
                    override fun afterTextChanged(s: Editable?) {
                        if (s != null) {
                            var nickName =""
                            val charsAllowed = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890_@.][_-=)($\\"
                            var isEnglish = true
                            val text = s.toString()
                            if (text.isNotEmpty()) {
                                try {
                                    for (elem in text) {
                                        if (elem in charsAllowed) nickName += elem
                                        // Once any character falls outside charsAllowed, isEnglish
                                        // stays false for the rest of the text.
                                        if (isEnglish) isEnglish = elem in charsAllowed
                                    }
                                } catch (e: Exception) {
                                    Log.i("mainLogs","CF: afterTextChanged, error=$e")
                                }
                            }
                            if (isEnglish)
                                this@ShoppingFragment.setButtonReplenishEnabled()
                            else {
                                requireView().findViewById<EditText>(R.id.etAccount).setText(nickName)
                                // Puts the caret after the kept characters so typing goes on at
                                // the end.
                                if (nickName.isNotEmpty()) requireView().findViewById<EditText>(R.id.etAccount).setSelection(nickName.length)
                            }
                        }
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })

        requireView().findViewById<EditText>(R.id.etSum)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        this@ShoppingFragment.setButtonReplenishEnabled()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
        // The saved email is filled in before its watcher is attached, so this first setText is
        // not written back to prefs.
        requireView().findViewById<EditText>(R.id.etEmail)
                .setText(Editable.Factory.getInstance().newEditable(sharedPref.loadString(SharedPref.USER_EMAIL)))
        requireView().findViewById<EditText>(R.id.etEmail)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        // Each edit is stored, so the next time the fragment opens the field shows
                        // the latest email.
                        sharedPref.saveString(SharedPref.USER_EMAIL, s.toString())
                        this@ShoppingFragment.setButtonReplenishEnabled()
                    }

                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })

        // Selection changes re-run validation because picking or leaving the placeholder entry
        // must toggle the button.
        requireView().findViewById<Spinner>(R.id.spDesc)
                .onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
                this@ShoppingFragment.setButtonReplenishEnabled()
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                this@ShoppingFragment.setButtonReplenishEnabled()
            }
        }

        // Runs once after the prefills so the button reflects the fields before the user types.
        setButtonReplenishEnabled()

        requireView().findViewById<Button>(R.id.btnReplenish)
                .setOnClickListener {
                    // The button is hidden and the progress bar shown while the request runs, so
                    // it can't be tapped again; both callbacks below restore them.
                    this@ShoppingFragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.GONE
                    this@ShoppingFragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.VISIBLE

                    val nickName = requireView().findViewById<EditText>(R.id.etAccount).text.toString()
                    val sum = requireView().findViewById<EditText>(R.id.etSum).text.toString()
                    val email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
                    val spinnerName = requireView().findViewById<Spinner>(R.id.spDesc).selectedItem.toString()
                    // The server is found by comparing its name with the text of the selected
                    // spinner item.
                    val server = servers!!.find { it.name == spinnerName }
                    // When no server matches, server is null and the safe call gives null, whose
                    // toString is the text "null".
                    var serverId = server?.serverid.toString()
                    // query values are URL-encoded so that characters like '&' or '+' survive
                    val url = sharedPref.loadString(SharedPref.URL_DONATE_API) +
                            "?server=$serverId" +
                            "&nickname=" + URLEncoder.encode(nickName, "UTF-8") +
                            "&sum=" + URLEncoder.encode(sum, "UTF-8") +
                            "&email=" + URLEncoder.encode(email, "UTF-8")
                    // Stores the selected server id in the "samp" section of the ini before the
                    // request. A non-numeric id, such as "null", makes parseInt throw; the catch
                    // only logs it and the request is still sent.
                    try {
                        if (activity != null)
                            (activity as HomeActivity).putIni("samp","serverid",Integer.parseInt(serverId))
                    } catch (e: Exception) {
                        Log.i("mainLogs", "SF: checkDonate(): error: $e")
                    }
                    disposable.add(
                            Api.getInstance()
                                    .checkDonate(url)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(
                                            {
                                                this@ShoppingFragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.VISIBLE
                                                this@ShoppingFragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.GONE
                                                // The payment page opens only when status is not
                                                // "error" and a url is present; otherwise the
                                                // server's message, or a fixed fallback text, is
                                                // shown in a dialog.
                                                if(it.status != "error" && it.url != null) {
                                                    val intent = Intent(activity, WebViewActivity::class.java)
                                                    intent.putExtra("EXTRA_WEB_VIEW_URL", it.url)
                                                    startActivity(intent)
                                                } else {
                                                    if(it.message != null) this@ShoppingFragment.showAlertMessage(it.message)
                                                    else this@ShoppingFragment.showAlertMessage("Ошибка проверьте ваши данные!")
                                                }
                                            },
                                            {
                                                // A network failure is only logged, and the button
                                                // comes back so the user can retry.
                                                Log.i("mainLogs", "SF: checkDonate()2: error: $it")
                                                this@ShoppingFragment.requireView().findViewById<Button>(R.id.btnReplenish).visibility = View.VISIBLE
                                                this@ShoppingFragment.requireView().findViewById<ProgressBar>(R.id.pbReplenish).visibility = View.GONE
                                            }
                                    )
                    )
                }

    }

    /**
     * Checks run in order and stop at the first failure: nickname, sum and email must be
     * non-empty, the sum must not be one of three exact zero spellings, and the spinner must not
     * show the placeholder. Because the sum is compared as text, "0.00" disables the button while
     * "5" enables it.
     */
    private fun setButtonReplenishEnabled() {
        val nickName = requireView().findViewById<EditText>(R.id.etAccount).text.toString()
        val sum = requireView().findViewById<EditText>(R.id.etSum).text.toString()
        val email = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        // selectedItem is null before any adapter is set, so an empty name stands in for it.
        val spinnerName = requireView().findViewById<Spinner>(R.id.spDesc).selectedItem?.toString() ?: ""
        var enabled = nickName.isNotEmpty()
        if (enabled) enabled = sum.isNotEmpty()
        if (enabled) enabled = email.isNotEmpty()
        if (enabled) enabled = sum != "0" && sum != "0.0" && sum != "0.00"
        if (enabled) enabled = spinnerName != "Выберите игровой сервер"
        requireView().findViewById<Button>(R.id.btnReplenish).isEnabled = enabled
    }

    /**
     * Copies "nick" from the "samp" section of the ini into the account field, but only when the
     * activity is attached, the permission is held and HomeActivity.appInstalledOrNot returns
     * true. The setText goes through the account watcher, so the value is filtered like typed
     * text, and errors are ignored.
     */
    private fun initIniFile() {
        if(activity != null) {
            if (EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (HomeActivity.appInstalledOrNot(activity!!)
                        && activity != null) {
                    val nickName = (activity as HomeActivity?)?.getIni("samp", "nick")
                    try {
                        if (nickName != null)
                            if (requireView().findViewById<EditText>(R.id.etAccount) != null)
                                requireView().findViewById<EditText>(R.id.etAccount).setText(Editable.Factory.getInstance().newEditable(nickName))
                    } catch (e: Exception) {
                    }
                }
            }
        }
    }

    /**
     * A refusal shows a short toast, and the account field keeps whatever the user types.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Toast.makeText(activity, getString(R.string.error_permission_title), Toast.LENGTH_SHORT).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        this.initIniFile()
    }

    /**
     * Hands the system result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied above.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Adds a placeholder Server with id 0 at index 0, so the spinner starts on it and the button
     * stays off until a real server is picked. The passed list is changed in place and must be an
     * ArrayList, so the servers field, which holds the same list, gets the placeholder too.
     */
    private fun setSpinnerAdapter(servers: MutableList<Server>) {
        (servers as ArrayList<Server>).add(0,Server(0,"Выберите игровой сервер","","",0))
        if (activity != null && this@ShoppingFragment.requireView().findViewById<Spinner>(R.id.spDesc) != null) {
            val dataAdapter = ArrayAdapter(activity!!, R.layout.item_spinner, servers)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this@ShoppingFragment.requireView().findViewById<Spinner>(R.id.spDesc).adapter = dataAdapter
        }
    }

    /**
     * The dialog can't be dismissed by back or outside taps, only with OK, and it is skipped when
     * the fragment is detached.
     */
    fun showAlertMessage(message: String) {
        if (activity != null) MaterialDialog.Builder(activity!!).content(message).cancelable(false).positiveText("OK").onPositive { dialog, which -> }.show()
    }

    // Lifecycle

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels any server list or payment check request still pending, since their answers
        // fill this view. A new view starts its own.
        disposable.clear()
    }
}
