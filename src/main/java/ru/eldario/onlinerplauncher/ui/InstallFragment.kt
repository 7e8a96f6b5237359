/*
 * Runs the download-and-install screen for the launcher, the game APK, game data files and default
 * configs, working with UpdateFilesService. newInstance stores the request Intent. Its boolean
 * extras pick one job, in a fixed order, once the service is bound and storage permission is
 * granted. The service reports back through local broadcasts. updateUIBroadcastReceiver turns
 * these into progress updates and statusMessage calls, and a success either chains the next
 * download, unpacks, leaves the screen or ends in installApk. installApk hands an APK to the host
 * activity or opens the system installer. installApkFileName and lastSuccessDownloadType keep
 * repeated broadcasts from running the same step twice, and the companion checks game files
 * against the cached SampFiles list.
 */
package ru.eldario.onlinerplauncher.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.StatFs
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import io.reactivex.disposables.CompositeDisposable

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type
import java.net.URL

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.CheckForSDCard
import ru.eldario.onlinerplauncher.MainActivity
import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.Utils
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.models.SampFile
import ru.eldario.onlinerplauncher.models.SampFiles
import ru.eldario.onlinerplauncher.ui.fragments.BaseFragment
import ru.eldario.onlinerplauncher.ui.service.UpdateFilesService

/**
 * Hosted by either MainActivity or HomeActivity, and each host-specific branch checks which one it
 * is. The `intent` field must be set, normally by newInstance, before the view is created, because
 * every flag below is read from it. The class implements the EasyPermissions callbacks so that
 * storage permission results come back to onPermissionsGranted and onPermissionsDenied.
 */
@Suppress("DEPRECATION")
class InstallFragment : BaseFragment(), EasyPermissions.PermissionCallbacks {

    /**
     * Filled through a string template from the intent extras, so a missing extra becomes the
     * four-letter text "null" rather than an empty string or a Kotlin null.
     */
    private var url: String = ""
    private var filename: String = ""
    /**
     * Request flags that are read again from `intent` in onViewCreated, onResume and
     * onServiceConnected. When several are true, the dispatch order decides: launcher APK, then
     * game APK, then samp files, then configs, and otherwise the full install.
     */
    private var is_main_update_launcher: Boolean = false
    private var is_update_launcher: Boolean = false
    private var is_update_game: Boolean = false
    /**
     * When true, the default settings file is downloaded as type 4, and its success then leaves
     * the screen instead of chaining a type 3 download.
     */
    private var download_configs: Boolean = false
    private var download_samp_files: Boolean = false
    /**
     * When true, initUI skips both early exits ("already installed" and "APK already downloaded")
     * and the low-space dialog, so an interrupted job carries on.
     */
    private var continueDownload: Boolean = false
    /**
     * Set to true as soon as installApkAfterDownload runs and read by outside code through the
     * getter. Nothing in this class resets it.
     */
    private var installApkAfterDownload = false
    /**
     * Set after the user comes back from the unknown-sources settings screen with RESULT_OK.
     */
    private var installApkAnyWay = false
    /**
     * is_full and is_update are assigned only in the full-install branch, just before initUI.
     * is_update also picks the "files" title text instead of the "cache" text.
     */
    private var is_full = false
    internal var is_update = false
    /**
     * Defaults to an empty Intent, on which every getBooleanExtra returns false and the string
     * extras become "null".
     */
    var intent: Intent = Intent()
    private var timer: CountDownTimer? = null
    private val disposable = CompositeDisposable()

    /**
     * Download type whose STATUS_SUCCESSFUL has already been handled. It starts at 0, so the first
     * success of any type is processed, and a repeated success report for the same type is
     * ignored.
     */
    private var lastSuccessDownloadType: Int = 0

    /**
     * Bridges to UpdateFilesService. Once connected it passes the request on, copies the flags
     * again and starts the chosen job, or asks for storage permission first.
     */
    private val mServiceConnection = object : ServiceConnection {
        // Android calls this only when the service connection is lost unexpectedly, not after
        // unbindService, so isBound is otherwise cleared only here.
        override fun onServiceDisconnected(name: ComponentName?) {
            isBound = false
            Log.i("mainLogs", "IF:mServiceConnection mServiceConnection(): isBound=$isBound")
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The direct cast works only for a local binder from a service in the same process.
            val binder: UpdateFilesService.MyLocalBinder = service as UpdateFilesService.MyLocalBinder
            // Swaps the spinner that bindService showed for the progress layout, because from here
            // on the service sends real progress.
            requireView().findViewById<RelativeLayout>(R.id.pbInstall)?.visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE

            mUpdateFilesService = binder.getService()
            // The service receives the request before any downloadFile or processAll call.
            mUpdateFilesService?.setData(intent)

            // Read again here because this callback arrives asynchronously, at least a second
            // after bindService. The fields then match the intent that was just given to the
            // service.
            url = "${intent.getStringExtra("url")}"
            filename = "${intent.getStringExtra("filename")}"
            is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
            is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
            is_update_game = intent.getBooleanExtra("is_update_game", false)
            download_samp_files = intent.getBooleanExtra("download_samp_files", false)
            download_configs = intent.getBooleanExtra("download_configs", false)
            continueDownload = intent.getBooleanExtra("continueDownload", false)

            // Set before any work starts. The delayed bind in bindService and the unbind in
            // unbindService both depend on this value.
            isBound = true
            Log.i("mainLogs", "IF:mServiceConnection onServiceConnected(): isBound=$isBound")

            // Without WRITE_EXTERNAL_STORAGE nothing starts here. If the request is granted,
            // onPermissionsGranted repeats this same dispatch.
            if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The first true flag wins. For example, with is_update_launcher and
                // download_configs both true, only the launcher APK (type 6) is downloaded.
                when {
                    is_update_launcher -> {
                        requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK лаунчера"
                        // apk = true, so the STATUS_SUCCESSFUL report for this download goes to
                        // startFinishActivity and then to installApk.
                        mUpdateFilesService?.downloadFile(url, filename, true, 6)
                    }
                    is_update_game -> {
                        requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK игры"
                        // Same as the launcher branch, but with download type 61.
                        mUpdateFilesService?.downloadFile(url, filename, true, 61)
                    }
                    download_samp_files -> {
                        requireView().findViewById<TextView>(R.id.title2).text = getString(R.string.process_dw_title_samp_files)
                        // Gson needs the full generic type because ArrayList<SampFile> loses its
                        // element type at runtime. Without the token the elements would not become
                        // SampFile objects.
                        val typeToken: Type = object : TypeToken<ArrayList<SampFile>?>() {}.type
                        // The "files" extra holds a JSON array. If it is missing, the list passed
                        // on is null.
                        val sampFiles: ArrayList<SampFile>? = Gson().fromJson<ArrayList<SampFile>>(intent.getStringExtra("files"), typeToken)
                        Log.i("mainLogs", "IF: onServiceConnected(): download_samp_files sampFiles=$sampFiles")

                        // URL and filename are left empty because the list itself describes what
                        // to fetch. Success of type 7 leaves the screen in statusMessage.
                        mUpdateFilesService?.downloadFile("", "", false, 7, sampFiles)
                    }
                    download_configs -> {
                        requireView().findViewById<TextView>(R.id.title2).text = "Сброс настроек"
                        Log.i("mainLogs", "IF: onServiceConnected(): download_configs=$download_configs")
                        // Fetches the cached default-config URL into samp_settings.ini as type 4.
                        // The `!!` requires that the cache entry exists.
                        mUpdateFilesService?.downloadFile(
                            SharedPref.getInstance(activity!!).loadString(SharedPref.CACHE_DEFAULT_CFGS)!!,
                            "samp_settings.ini", false, 4
                        )
                    }
                    else -> {
                        // Only this full-install path reads is_full and is_update before initUI
                        // decides what to do.
                        is_full = intent.getBooleanExtra("is_full", false)
                        is_update = intent.getBooleanExtra("is_update", false)
                        initUI()
                    }
                }
            } else {
                // EasyPermissions shows the error_rg rationale and then calls onPermissionsGranted
                // or onPermissionsDenied with WRITE_REQUEST_CODE.
                EasyPermissions.requestPermissions(
                        this@InstallFragment, getString(R.string.error_rg),
                        WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    /**
     * True from onServiceConnected until onServiceDisconnected. bindService, onViewCreated and
     * unbindService all check it.
     */
    var isBound = false
    private var mUpdateFilesService: UpdateFilesService? = null

    /**
     * Shows the waiting spinner, starts UpdateFilesService and binds to it one second later,
     * unless a binding already exists by then.
     */
    private fun bindService() {
        Log.i("mainLogs", "IF: bindService, isBound=$isBound, download_configs=${download_configs}")
        requireView().findViewById<RelativeLayout>(R.id.pbInstall)?.visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.INVISIBLE

        val startIntent = Intent(context, UpdateFilesService::class.java)
        // The configs flag goes both into the start extras and into SharedPref under the same key.
        startIntent.putExtra("download_configs", download_configs)
        SharedPref.getInstance(activity!!).saveBoolean("download_configs", download_configs)
        // Config resets use a plain startService, and every other job is started as a foreground
        // service. On Android O and later this requires the service to call startForeground
        // shortly after it starts.
        if (!download_configs)
            ContextCompat.startForegroundService(activity!!, startIntent)
        else
            activity!!.startService(startIntent)

        // The bind runs on the main looper after 1000 ms. The isBound check inside avoids a second
        // binding if one has already connected.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
            if (!isBound) {
                // BIND_AUTO_CREATE creates the service if it is not already running.
                activity?.bindService(startIntent, mServiceConnection, Context.BIND_AUTO_CREATE)
            }
        }, 1000)
    }

    /**
     * By default this also stops the service. Callers pass false to unbind while letting the
     * service continue, as onDestroy and the "start" broadcast do.
     */
    private fun unbindService(stopService: Boolean = true){
        Log.i("mainLogs", "IF: unbindService, stopService=$stopService, isBound=${isBound}")
        if (isBound) {
            // unbindService throws IllegalArgumentException for a connection that is not
            // registered, and that exception is swallowed here.
            try {
                activity?.unbindService(mServiceConnection)
            } catch (e: Exception) {
            }
        }
        // A started service that still has bound clients is destroyed only once no client remains
        // bound.
        if (stopService) {
            activity?.stopService(Intent(activity, UpdateFilesService::class.java))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_install, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Opens help in whichever host activity holds the fragment. With any other host, the click
        // does nothing.
        requireView().findViewById<Button>(R.id.buttonQuestion2).setOnClickListener(View.OnClickListener {
            if (activity is MainActivity) {
                val activity = activity as MainActivity
                activity.showHelpFragment()
            } else if (activity is HomeActivity) {
                val activity = activity as HomeActivity
                activity.showHelpFragment()
            }
        })

        // The flags are read here so the titles below and the bindService call use this request's
        // values.
        url = "${intent.getStringExtra("url")}"
        filename = "${intent.getStringExtra("filename")}"
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs", false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)

        // Only the two APK jobs change the main title at this point. The other jobs set it in
        // onServiceConnected.
        if (is_update_launcher)
            requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK лаунчера"
        else if (is_update_game)
            requireView().findViewById<TextView>(R.id.title2).text = "Загрузка APK игры"

        // Picks the subtitle: the APK text for APK jobs, the files text for update, samp or config
        // jobs, and the cache text otherwise. is_update is only assigned later, in the
        // full-install branch, so here it keeps its current value.
        requireView().findViewById<TextView>(R.id.textViewDownload).text = getString(
            if (is_update_launcher || is_update_game)
                R.string.process_dw_title_apk
            else if (is_update || download_samp_files || download_configs)
                R.string.process_dw_title_files
            else
                R.string.process_dw_title_cache
        )

        Log.i("mainLogs",
            "IF: buttonStart?.setOnClickListener, url=$url, fileName=$filename, is_update_launcher=${is_update_launcher}, is_update_game=${is_update_game}, is_main_update_launcher=${is_main_update_launcher}")

        // Binds once per view, and only while attached to an activity.
        if (activity != null && !isBound) {
            bindService()
        }

        // The start button disables itself and shows a spinner. It then passes an APK update to
        // the host activity, or installs the downloaded APK through startFinishActivity.
        requireView().findViewById<Button>(R.id.buttonStart)?.setOnClickListener(View.OnClickListener {
            requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = false
            requireView().findViewById<Button>(R.id.buttonStart)?.text = ""
            // Clearing the guard lets installApk accept the same filename again when the user
            // presses the button a second time.
            installApkFileName = ""

            requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.VISIBLE
            installApkFileName = ""
            Log.i("mainLogs", "IF: buttonStart?.setOnClickListener, fileName=$filename, is_update_launcher=${is_update_launcher}, is_update_game=${is_update_game}")
            // This intent only carries the flag and filename to the host's updateGameOrLauncher.
            // It is not started as an activity here.
            val intent = Intent(activity, HomeActivity::class.java)
            if (is_update_launcher) {
                intent.putExtra("is_update_launcher", true)
                intent.putExtra("filename", filename)
                if (activity is HomeActivity) {
                    val activity = activity as HomeActivity
                    activity.updateGameOrLauncher(intent)
                    activity.onBackPressed(true)
                } else if (activity is MainActivity) {
                    val activity = activity as MainActivity
                    activity.updateGameOrLauncher(intent)
                    activity.onBackPressed(true)
                }

            } else if (is_update_game) {
                intent.putExtra("is_update_game", true)
                intent.putExtra("filename", filename)
                (activity as HomeActivity).updateGameOrLauncher(intent)
                (activity as HomeActivity).onBackPressed(true)
            } else {
                // Every other job installs the APK found in Downloads under `filename`.
                startFinishActivity()
            }
        })

        // Retries the permission request after a denial, or just hides the button if the
        // permission has been granted in the meantime.
        requireView().findViewById<Button>(R.id.givePermission).setOnClickListener(View.OnClickListener {
            if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
            } else {
                EasyPermissions.requestPermissions(
                        this@InstallFragment, getString(R.string.error_rg),
                        WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        })

        Log.i("mainLogs", "IF: onCreate(): download_configs=$download_configs, download_samp_files=$download_samp_files")

        // Registered once per view: onDestroyView unregisters them
        val intentFilter = IntentFilter()
        // Package added and package install broadcasts carry a "package:" data URI. Without the
        // data scheme below, the filter would not match them.
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED)
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL)
        intentFilter.addDataScheme("package")
        activity?.registerReceiver(installApkReceiver, intentFilter)

        // Local broadcasts with this action carry the service's progress, status, autoinstall,
        // start, exit and cancel messages, and updateUIBroadcastReceiver dispatches them.
        val updateUiIntentFilter = IntentFilter("ru.eldario.onlinerplauncher.update.ui.install_fragment")
        activity?.let { LocalBroadcastManager.getInstance(it).registerReceiver(updateUIBroadcastReceiver, updateUiIntentFilter) }
    }

    /**
     * Runs again whenever the user comes back, for example from the system installer. It resets
     * the start button so it can be pressed again.
     */
    override fun onResume() {
        super.onResume()

        Log.i(
            "mainLogs", "IF: onResume(): SUCCESS - SERVICE_IN_PROGRESS=${SharedPref.getInstance(activity!!).loadBoolean(SharedPref.SERVICE_IN_PROGRESS)}, " +
                    "installApkAfterDownload=$installApkAfterDownload, " +
                    "appInstalledOrNot=${HomeActivity.appInstalledOrNot(activity!!)}"
        )

        // Reads the flags again in case `intent` was replaced while the fragment was paused.
        url = "${intent.getStringExtra("url")}"
        filename = "${intent.getStringExtra("filename")}"
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs", false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)

        // Restores the enabled install button that the click handler had disabled and emptied.
        requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = true
        requireView().findViewById<Button>(R.id.buttonStart)?.setText(R.string.button_text_install)
        requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.GONE
    }

    /**
     * Full-install path: leaves early when nothing is needed, warns when space is short, and
     * otherwise asks the service to run processAll.
     */
    fun initUI() {
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        // `apply` makes loadBoolean and loadString below refer to the SharedPref instance.
        SharedPref.getInstance(activity!!).apply {
            // Public Downloads directory with a trailing separator. It is where APKs are looked
            // for and where free space is measured.
            val directoryDownload = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
            Log.i(
                "mainLogs",
                "IF: getFilesPath(): SUCCESS, SERVICE_IN_PROGRESS=${loadBoolean(SharedPref.SERVICE_IN_PROGRESS)}, appInstalledOrNot=${HomeActivity.appInstalledOrNot(activity!!)}, isFileExist=${isFileExist(directoryDownload, filename)}"
            )

            // Nothing to do when not continuing, the game app is installed, the data directory
            // exists and no service job is in progress. A plain request opens HomeActivity and
            // finishes, and a flagged request goes back instead. Both unbind and stop the service
            // first.
            if (!continueDownload && HomeActivity.appInstalledOrNot(activity!!) && MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData) && !loadBoolean(SharedPref.SERVICE_IN_PROGRESS)) {
                if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                    unbindService()
                    startActivity(Intent(activity, HomeActivity::class.java))
                    activity?.finish()
                    return
                } else {
                    if (activity is HomeActivity) {
                        unbindService()
                        val activity = activity as HomeActivity
                        activity.onBackPressed(true)
                    } else if (activity is MainActivity) {
                        unbindService()
                        val activity = activity as MainActivity
                        activity.onBackPressed(true)
                    }
                    return
                }

            } else if (!continueDownload && isFileExist(directoryDownload, filename) && !HomeActivity.appInstalledOrNot(activity!!) && MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                startFinishActivity()
                return
            }

            // Requires a cached client update whose `files` and `archive` are present. The `!!`
            // below throws otherwise.
            val clientUpdate =
                Gson().fromJson(
                    loadString(SharedPref.CACHE_CLIENT_UPDATE),
                    GetUpdate::class.java
                )

            // Shows the progress layout and help row and hides the path-lookup spinner before
            // deciding whether to start.
            requireView().findViewById<TextView>(R.id.title2)?.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.titleDontClose)?.visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
            requireView().findViewById<RelativeLayout>(R.id.rlLayoutQuestion)?.visibility = View.VISIBLE
            requireView().findViewById<ProgressBar>(R.id.pbFilesPath)?.visibility = View.INVISIBLE

            // An already downloaded archive only needs room for unpacking
            val good_size = if (isFileExist(
                    directoryDownload,
                    clientUpdate.files!!.archive.name
                )
            ) 500f else (clientUpdate.files!!.archive.size.toFloat() / 1000 + 100)

            Log.i(
                "mainLogs",
                "IF: onCreate,initUI good_size=$good_size, size=${megabytesAvailable(directoryDownload) >= good_size}, CheckForSDCard.isSDCardPresent()=${CheckForSDCard.isSDCardPresent()}"
            )

            // Kept for the dialog text, while the condition below measures the space again.
            val size = megabytesAvailable(directoryDownload)
            // The warning appears only for a fresh start. When the service is already working or
            // continueDownload is set, space is not checked.
            if (megabytesAvailable(directoryDownload) < good_size && !loadBoolean(
                    SharedPref.SERVICE_IN_PROGRESS
                ) && !continueDownload
            ) {
                // The %n% and %a% placeholders receive the required and the available megabytes.
                // The only button dismisses the dialog, so no download starts.
                MaterialDialog.Builder(activity!!)
                    .title(R.string.space_title)
                    .content(
                        getString(R.string.space_body)
                            .replace("%n%", good_size.toString())
                            .replace("%a%", size.toString())
                    )
                    .cancelable(false)
                    .positiveText(R.string.ok)
                    .onPositive(DismissDialog)
                    .show()
            } else if (CheckForSDCard.isSDCardPresent()) {
                if (EasyPermissions.hasPermissions(activity!!, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    // Hands the whole full-install sequence to the service. Progress and results
                    // come back as broadcasts.
                    mUpdateFilesService?.processAll()
                } else {
                    EasyPermissions.requestPermissions(
                        this@InstallFragment, getString(R.string.error_rg),
                        WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                }
            } else {
                Toast.makeText(activity!!, getString(R.string.error_sd), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Shared callback that just closes the low-space dialog.
     */
    private object DismissDialog : MaterialDialog.SingleButtonCallback {
        override fun onClick(dialog: MaterialDialog, which: DialogAction) {
            dialog.dismiss()
        }
    }

    /**
     * Accessor pair for installApkAnyWay, which is read and changed from outside this class.
     */
    fun getInstallApkAnyWay(): Boolean {
        return installApkAnyWay
    }

    fun setInstallApkAnyWay(installApkAnyWay: Boolean) {
        this.installApkAnyWay = installApkAnyWay
    }

    /**
     * Handles two request codes. A WRITE_REQUEST_CODE result of RESULT_OK starts processAll, and a
     * REQUEST_INSTALL_PACKAGES result of RESULT_OK retries the install.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            WRITE_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) mUpdateFilesService?.processAll()
        }

        Log.d("mainLogs", "IF: onActivityResult: requestCode=$requestCode, resultCode=$resultCode")

        // Returning from the unknown-sources settings screen
        if (HomeActivity.REQUEST_INSTALL_PACKAGES == requestCode && resultCode == Activity.RESULT_OK) {
            installApkAnyWay = true
            // installApk recorded the filename before sending the user to settings. Without
            // clearing it, the retry for that same name would be skipped.
            installApkFileName = ""
            // With no argument, this installs the APK named by the cached client update, not
            // `filename`.
            installFullApk()
        }
    }

    /**
     * EasyPermissions reads the results and then calls onPermissionsGranted or onPermissionsDenied
     * on this fragment.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Repeats the dispatch from onServiceConnected, because that attempt stopped at the permission
     * request.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        Log.i("mainLogs", "IF: onPermissionsGranted, url=$url, fileName=$filename, is_update_launcher=${is_update_launcher}, is_update_game=${is_update_game}, is_main_update_launcher=${is_main_update_launcher}")

        // Hides the retry button that onPermissionsDenied may have shown.
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.GONE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE

        if (is_update_launcher) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Загрузка APK лаунчера"
            mUpdateFilesService?.downloadFile(url, filename, true, 6)
        } else if (is_update_game) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Загрузка APK игры"
            mUpdateFilesService?.downloadFile(url, filename, true, 61)
        } else if (download_samp_files) {
            requireView().findViewById<TextView>(R.id.title2)?.text = getString(R.string.process_dw_title_samp_files)

            val typeToken: Type = object : TypeToken<ArrayList<SampFile>?>() {}.type
            val sampFiles: ArrayList<SampFile>? = Gson().fromJson<ArrayList<SampFile>>(intent.getStringExtra("files"), typeToken)
            Log.i("mainLogs", "IF: onServiceConnected(): download_samp_files sampFiles=$sampFiles")

            mUpdateFilesService?.downloadFile("", "", false, 7, sampFiles)
        } else if (download_configs) {
            requireView().findViewById<TextView>(R.id.title2)?.text = "Сброс настроек"

            Log.i("mainLogs", "IF: onServiceConnected(): download_configs=$download_configs")

            mUpdateFilesService?.downloadFile(
                    SharedPref.getInstance(activity!!).loadString(SharedPref.CACHE_DEFAULT_CFGS)!!,
                    "samp_settings.ini", false, 4
            )
        } else {
            is_full = intent.getBooleanExtra("is_full", false)
            is_update = intent.getBooleanExtra("is_update", false)
            initUI()
        }
    }

    /**
     * Shows the permission error text and the givePermission button so the user can retry, and
     * hides the progress bar.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        Log.d(TAG, "Permission has been denied")
        requireView().findViewById<TextView>(R.id.textViewDownload)?.text = getString(R.string.error_permission_title)
        requireView().findViewById<Button>(R.id.givePermission)?.visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
    }

    /**
     * Ends the download phase. It unbinds and stops the service, puts the start button back into
     * its install state, and installs Downloads/filename if that file exists.
     */
    internal fun startFinishActivity() {
        Log.i("mainLogs", "IF: startFinishActivity")
        val directoryDownload =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
        // The default argument stops the service as well as unbinding from it.
        unbindService()

        requireView().findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewDownload)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewProgress)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.textViewProcents)?.visibility = View.INVISIBLE

        requireView().findViewById<Button>(R.id.buttonStart)?.visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.buttonStart)?.isEnabled = true
        requireView().findViewById<Button>(R.id.buttonStart)?.setText(R.string.button_text_install)
        requireView().findViewById<ProgressBar>(R.id.pbStart)?.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tvDownloaded)?.visibility = View.VISIBLE

        // A missing file only produces a toast. No new download starts.
        if (!isFileExist(directoryDownload, filename)) {
            Toast.makeText(activity, getString(R.string.install_apk_err), Toast.LENGTH_LONG).show()
        } else {
            installApk(directoryDownload, filename)
        }
    }

    /**
     * Last filename that installApk acted on. The autoinstall broadcast and a successful APK
     * status can both reach installApk for the same file, and this guard keeps the second call
     * from running.
     */
    var installApkFileName = ""
    private fun installApk(directoryDownload: String, fileName: String?) {
        Log.i("mainLogs", "IF: installApk, directory=$directoryDownload, fileName=$fileName, installApkFileName=$installApkFileName")
        // A null name, or a name equal to the last one, returns without doing anything. For
        // example, two calls with "game.apk" act only once until the field is cleared.
        if (fileName != null && installApkFileName != fileName) {
            installApkFileName = fileName
            Log.i(
                "mainLogs",
                "IF: installApk, directory=$directoryDownload, fileName=$fileName, is_update_launcher=${is_update_launcher}, is_update_game=${is_update_game}"
            )
            val intent = Intent(activity, HomeActivity::class.java)
            // Launcher updates are installed by the host activity through updateGameOrLauncher.
            // The service is stopped first.
            if (is_update_launcher) {
                intent.putExtra("is_update_launcher", true)
                intent.putExtra("filename", fileName)
                unbindService(true)
                if (activity is HomeActivity) {
                    val activity = activity as HomeActivity
                    activity.updateGameOrLauncher(intent)
                    activity.onBackPressed(true)
                } else if (activity is MainActivity) {
                    val activity = activity as MainActivity
                    activity.updateGameOrLauncher(intent)
                    activity.onBackPressed(true)
                }
            } else if (is_update_game) {
                // Game APK updates always go through HomeActivity, after the service has been
                // stopped.
                intent.putExtra("is_update_game", true)
                intent.putExtra("filename", fileName)
                unbindService(true)
                (activity as HomeActivity).updateGameOrLauncher(intent)
                (activity as HomeActivity).onBackPressed(true)
            } else {
                // Every other case opens the system installer from this fragment.
                installApkAfterDownload(directoryDownload, fileName)
            }
        }
    }

    /**
     * Installs an APK from Downloads. When fileName is null, the name comes from the cached client
     * update's `client` entry, which must be present.
     */
    fun installFullApk(fileName: String? = null, fromLocal: Boolean = false) {
        val directoryDownload =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
        val clientUpdate =
            Gson().fromJson(
                SharedPref.getInstance(activity!!).loadString(SharedPref.CACHE_CLIENT_UPDATE),
                GetUpdate::class.java
            )
        Log.i("mainLogs", "HA: installFullApk, directory$directoryDownload, fileName=$fileName")
        // Still goes through installApk, so the duplicate-name guard applies here too.
        if (fileName == null) installApk(directoryDownload, clientUpdate.client!!.name) else installApk(
            directoryDownload,
            fileName
        )
    }

    /**
     * Accessor pair for installApkAfterDownload, which is read and changed from outside this
     * class.
     */
    fun getInstallApkAfterDownload(): Boolean {
        return installApkAfterDownload
    }

    fun setInstallApkAfterDownload(installApkAfterDownload: Boolean) {
        this.installApkAfterDownload = installApkAfterDownload
    }

    private fun installApkAfterDownload(directoryDownload: String, fileName: String?) {
        val toInstall = File(directoryDownload, fileName)
        // Set before the installer opens, including when the user is first sent to settings.
        installApkAfterDownload = true
        Log.i("mainLogs", "IF: installApkAfterDownload, directory$directoryDownload, fileName=$fileName, toInstall=${toInstall.exists()}")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // canRequestPackageInstalls exists only from API 26. When it returns false, the
                // settings screen for this package opens, and onActivityResult retries the install
                // after RESULT_OK.
                val canRequestInstalls = activity!!.packageManager.canRequestPackageInstalls()
                if (!canRequestInstalls) {
                    // Ask the user to allow installs from this app first
                    val packageUri =
                        Uri.parse(String.format("package:%s", activity!!.packageName))
                    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(
                        packageUri
                    )
                    startActivityForResult(intent, HomeActivity.REQUEST_INSTALL_PACKAGES)
                } else {
                    // The authority must match the FileProvider declared in the manifest, and the
                    // file must lie under a path that the provider's configuration exposes.
                    // Otherwise getUriForFile throws.
                    val apkUri = FileProvider.getUriForFile(activity!!, "ru.eldario.onlinerplauncher.fileprovider", toInstall)
                    val install = Intent(Intent.ACTION_VIEW)
                    // Assigning `flags` replaces every earlier flag, so the read grant is set
                    // first and CLEAR_TOP is added afterwards.
                    install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.putExtra(
                        Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                        true
                    )
                    install.setData(apkUri)
                    startActivity(install)
                }
            } else {
                // On API 24 and 25 the content URI is used without any install-permission check,
                // because canRequestPackageInstalls does not exist there.
                val apkUri =
                    FileProvider.getUriForFile(activity!!, "ru.eldario.onlinerplauncher.fileprovider", toInstall)
                val install = Intent(Intent.ACTION_VIEW)
                install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                install.putExtra(
                    Intent.EXTRA_NOT_UNKNOWN_SOURCE,
                    true
                )
                install.setData(apkUri)
                startActivity(install)
            }
        } else {
            val apkUri = Uri.fromFile(toInstall)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // Assigning `flags` here leaves NEW_TASK as the only flag on this intent.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Accessor pair for lastSuccessDownloadType, which outside code can read or reset.
     */
    fun getLastSuccessDownloadType(): Int{
        return lastSuccessDownloadType
    }

    fun setLastSuccessDownloadType(lastSuccessDownloadType: Int) {
        this.lastSuccessDownloadType = lastSuccessDownloadType
    }

    /**
     * Applies a DownloadManager status code to the supplied views. On success it also picks the
     * next step from apk, downloadType and the request flags. The `title` argument receives
     * textViewDownload, not title2.
     */
    @SuppressLint("SetTextI18n")
    internal fun statusMessage(status: Int, progress: TextView?, title: TextView?, procents: TextView?, progressBar: ProgressBar?, apk: Boolean, downloadType: Int, downloadedFilename: String, urlDownload: String) {
        when (status) {
            // Pending hides the retry button and shows the "connecting" texts.
            DownloadManager.STATUS_PENDING -> {
                requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.GONE
                progress?.text = getString(R.string.connecting)
                title?.text = getString(R.string.ongoing_dw_title)
            }
            // Paused changes only the title and leaves the retry button and progress untouched.
            DownloadManager.STATUS_PAUSED -> {
                title?.text = getString(R.string.pause_dw_title)
            }
            // Running uses the same title rule as onViewCreated, except that the `apk` argument
            // replaces the two APK flags.
            DownloadManager.STATUS_RUNNING -> {
                requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.GONE
                title?.text = getString(
                    if (apk) R.string.process_dw_title_apk
                    else if (is_update || download_samp_files || download_configs) R.string.process_dw_title_files
                    else R.string.process_dw_title_cache
                )
            }
            // Success fills the bar to 100, shows the done texts and a toast with the full
            // Downloads path of the file.
            DownloadManager.STATUS_SUCCESSFUL -> {
                requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.GONE
                progressBar?.progress = 100
                progress?.text = getString(R.string.done)
                title?.text = getString(R.string.complete_dw)

                val message = getString(R.string.downloaded).replace(
                    "%path%",
                    Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS
                    ).toString() + File.separator + downloadedFilename
                )
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()

                // An APK download clears the shared is_apk_downloaded flag and moves on to
                // startFinishActivity, which then calls installApk.
                if (apk) {
                    is_apk_downloaded = false
                    startFinishActivity()
                } else {
                    Log.d("mainLogs", "IF: statusMessage: downloadType=${downloadType}, lastSuccessDownloadType=$lastSuccessDownloadType")
                    // The next step runs once per type. For example, if type 7 succeeds twice in a
                    // row, the first report leaves the screen and the second is ignored.
                    if (lastSuccessDownloadType != downloadType) {
                        lastSuccessDownloadType = downloadType

                        // On a full install, a type 4 success chains the main download of
                        // url/filename as an APK with type 3. That download's success then reaches
                        // the APK branch above.
                        if (downloadType == 4 && !download_configs) {
                            mUpdateFilesService?.downloadFile(url, filename, true, 3)
                        } else if (downloadType == 7) {
                            if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                                startActivity(Intent(activity, HomeActivity::class.java))
                                activity?.finish()
                            } else if (activity is HomeActivity) {
                                val activity = activity as HomeActivity
                                activity.onBackPressed(true)
                            } else if (activity is MainActivity) {
                                val activity = activity as MainActivity
                                activity.onBackPressed(true)
                            }
                        } else if (downloadType == 4 && download_configs) {
                            if (!is_update_launcher && !is_update_game && !download_samp_files && !download_configs) {
                                startActivity(Intent(activity, HomeActivity::class.java))
                                activity?.finish()
                            } else if (activity is HomeActivity) {
                                val activity = activity as HomeActivity
                                activity.onBackPressed(true)
                            } else if (activity is MainActivity) {
                                val activity = activity as MainActivity
                                activity.onBackPressed(true)
                            }
                        } else mUpdateFilesService?.unzip(downloadType, downloadedFilename)
                    }
                }
            }
            // Failure resets the progress and shows a retry button. The retry repeats downloadFile
            // with the same URL, name, apk flag and type, a null file list and a trailing `true`.
            DownloadManager.STATUS_FAILED -> {
                progressBar?.progress = 0
                progress?.text = getString(R.string.check_internet)
                title?.text = getString(R.string.error_dw_title)
                procents?.text = ""
                requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.btnRetryDownload)
                    ?.setOnClickListener(View.OnClickListener {
                        requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.GONE
                        mUpdateFilesService?.downloadFile(urlDownload, downloadedFilename, apk, downloadType, null, true)
                    })
            }
            else -> {
                requireView().findViewById<Button>(R.id.btnRetryDownload)?.visibility = View.GONE
                progress?.text = getString(R.string.connecting)
                title?.text = getString(R.string.ongoing_dw_title)
            }
        }
    }

    /**
     * Returns false when getPackageInfo throws NameNotFoundException. The `pm!!` requires the
     * fragment to be attached.
     */
    private fun appInstalledOrNot(packageName: String): Boolean {
        val pm: PackageManager? = activity?.packageManager
        return try {
            pm!!.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * File.exists is also true for plain files, not only for directories.
     */
    private fun isDirectoryExist(directory: String): Boolean {
        val folder = File(directory)
        return folder.exists()

    }

    /**
     * Deletes depth-first, because File.delete removes a directory only when it is empty. The
     * delete results are not checked.
     */
    fun deleteRecursive(fileName: String) {
        val fileOrDirectory = File(fileName)
        if (fileOrDirectory.isDirectory) for (child in fileOrDirectory.listFiles()) deleteRecursive(
            child.absolutePath
        )
        fileOrDirectory.delete()
    }

    /**
     * On any package added or package install broadcast, checks whether the game app is now
     * present. If it is, opens HomeActivity with apkInstalled = true and finishes the host. Which
     * package was added is not checked.
     */
    val installApkReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("mainLogs", "installApkReceiver:installApkReceiver:::::::::::::::::: - context=$context, intent=$intent")
            if (context != null && intent != null) {
                val action = intent.action
                if ((Intent.ACTION_PACKAGE_INSTALL == action || Intent.ACTION_PACKAGE_ADDED == action)) {
                    Log.i("mainLogs", "installApkReceiver:installApkReceiver:::::::::::::::::: - appInstalledOrNot=${HomeActivity.appInstalledOrNot(context)}")
                    if (HomeActivity.appInstalledOrNot(context)) {
                        val homeIntent = Intent(context, HomeActivity::class.java)
                        homeIntent.putExtra("apkInstalled", true)
                        startActivity(homeIntent)
                        activity?.finish()
                    }
                }
            }
        }
    }

    /**
     * Unbinds without stopping, so a download still running in the service continues after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()

        unbindService(false)

        timer = null
        disposable.dispose()
    }

    /**
     * Unregisters both receivers, matching their registration in onViewCreated. This keeps exactly
     * one registration per view.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        activity?.unregisterReceiver(installApkReceiver)

        activity?.let { LocalBroadcastManager.getInstance(it).unregisterReceiver(updateUIBroadcastReceiver) }

        timer = null
        // Once a CompositeDisposable has been disposed, it immediately disposes anything added to
        // it later. Disposing it here and again in onDestroy is therefore harmless.
        disposable.dispose()
    }


    /**
     * Handles the service's local broadcasts. Each branch requires an "intent" extra, and the
     * first matching key wins in this order: cancelDownload, setProgressBar, setStatusMessage,
     * autoinstall, start, exit.
     */
    val updateUIBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // getSerializableExtra is only used as a presence test here, which works because boxed
            // Boolean, Int and Long values are Serializable.
            if (intent.getSerializableExtra("cancelDownload") != null && intent.hasExtra("intent")) {
                Log.i("mainLogs", "IF: updateUIBroadcastReceiver::::::: cancelDownload=${intent.getBooleanExtra("cancelDownload", false)}")
                unbindService(true)
                activity?.onBackPressed()
            } else if (intent.getSerializableExtra("setProgressBar") != null && intent.hasExtra("intent")) {
                val extras = intent.extras
                // The extras must hold exactly Int and Long values. Any other type makes these
                // casts throw ClassCastException.
                val progress = extras!!["setProgressBar"] as Int
                val downloadType = extras["downloadType"] as Int
                val downloadedBytes = extras["downloadedBytes"] as Long
                val downloadAllBytes = extras["downloadAllBytes"] as Long

                requireView().findViewById<RelativeLayout>(R.id.pbInstall)?.visibility = View.GONE
                requireView().findViewById<LinearLayout>(R.id.layoutProgress)?.visibility = View.VISIBLE
                requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = progress
                requireView().findViewById<TextView>(R.id.textViewProcents)?.text = "$progress%"
                // For download types above 3 the byte counts are shown. For example, 25,000,000 of
                // 100,000,000 bytes gives 25, "25.0 MB" and "100.0 MB". Types 3 and below show
                // zeros.
                requireView().findViewById<TextView>(R.id.tvDownloaded)?.text =
                    if (downloadType > 3)
                        getString(R.string.downloaded_1).replace("%n%", (100 * downloadedBytes / downloadAllBytes).toString())
                            .replace("%downloaded%", humanReadableByteCount(downloadedBytes, true))
                            .replace("%downloadAll%", humanReadableByteCount(downloadAllBytes, true))
                    else
                        getString(R.string.downloaded_1).replace("%n%", "0").replace("%downloaded%", "0")
                            .replace("%downloadAll%", "0")

                // At 100 percent the download is complete, so the bar resets to zero and the texts
                // switch to unpacking.
                if (progress == 100) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar)?.progress = 0
                    requireView().findViewById<TextView>(R.id.textViewProcents)?.text = "0%"

                    requireView().findViewById<TextView>(R.id.title2)?.text = "Распаковка файлов"
                    requireView().findViewById<TextView>(R.id.textViewDownload)?.text =
                        getString(R.string.unpacking)
                }

            } else if (intent.getSerializableExtra("setStatusMessage") != null && intent.hasExtra("intent")) {
                // Unpacks the service's status report and passes it to statusMessage. The
                // progress, title and percent views are passed in that parameter order.
                val extras = intent.extras
                val status = extras!!["setStatusMessage"] as Int
                val tvTextViewDownload = requireView().findViewById<TextView>(R.id.textViewDownload)
                val tvTextViewProgress = requireView().findViewById<TextView>(R.id.textViewProgress)
                val tvTextViewProcents = requireView().findViewById<TextView>(R.id.textViewProcents)
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
                val apk = extras["apk"] as Boolean
                val downloadType = extras["downloadType"] as Int
                val downloadedFilename = extras["filename"] as String
                val url = extras["url"] as String

                statusMessage(
                    status,
                    tvTextViewProgress,
                    tvTextViewDownload,
                    tvTextViewProcents,
                    progressBar,
                    apk,
                    downloadType,
                    downloadedFilename,
                    url
                )
            } else if (intent.getSerializableExtra("autoinstall") != null && intent.hasExtra("intent")) {
                // Goes straight to installApk, whose filename guard prevents a second install of
                // the same file.
                val extras = intent.extras
                val filename = extras!!["filename"] as String
                val directoryDownload =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
                installApk(directoryDownload, filename)
            } else if (intent.getSerializableExtra("start") != null && intent.hasExtra("intent")) {
                // Unbinds but leaves the service running.
                unbindService(false)
            } else if (intent.getSerializableExtra("exit") != null && intent.hasExtra("intent")) {
                // Stops the service, opens HomeActivity and closes every activity in the task
                // affinity, including the host.
                activity?.stopService(Intent(context, UpdateFilesService::class.java))
                startActivity(Intent(activity, HomeActivity::class.java))
                (activity as AppCompatActivity).finishAffinity()
            }
        }
    }

    /**
     * Downloads a URL on a background thread into external storage under DIRECTORY_PATH, reports
     * progress to the screen's views, then opens the installer for the file. onPreExecute,
     * onProgressUpdate and onPostExecute run on the main thread. The `context` argument is the
     * fragment that starts the installer.
     */
    inner class DownloadFile(private val context: InstallFragment) :
        AsyncTask<String, String, String>() {
        private var mProgressBar: ProgressBar? = null
        private var mTextViewPercents: TextView? = null
        private var mTextViewProgress: TextView? = null
        private var mTextViewDownload: TextView? = null
        private var isDownloaded = false
        private var fileName: String? = null
        private var folder: String? = null


        /**
         * Caches the views on the main thread before doInBackground starts.
         */
        override fun onPreExecute() {
            super.onPreExecute()

            mProgressBar = requireView().findViewById(R.id.progressBar)
            mTextViewPercents = requireView().findViewById(R.id.textViewProcents)
            mTextViewProgress = requireView().findViewById(R.id.textViewProgress)
            mTextViewDownload = requireView().findViewById(R.id.textViewDownload)
        }

        /**
         * Takes one URL, reads its length from one connection and its bytes from a second one
         * opened by openStream. It returns the toast text and sets isDownloaded to match.
         */
        override fun doInBackground(vararg f_url: String): String? {
            var count: Int
            return try {
                val url = URL(f_url[0])
                val connection = url.openConnection()
                connection.connect()
                val lengthOfFile = connection.contentLength
                val input: InputStream = BufferedInputStream(url.openStream(), 8192)
                // The name is the last path segment, so a URL ending in /dir/game.apk saves
                // game.apk.
                fileName = f_url[0].substring(f_url[0].lastIndexOf('/') + 1, f_url[0].length)
                // Paths are built by plain concatenation, so DIRECTORY_PATH must end with a
                // separator for folder + fileName to land inside it.
                folder =
                    Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH
                val directory = File(folder)
                // Creates the folder on first use. Otherwise it deletes an earlier copy, so the
                // new download does not mix with old bytes.
                if (!directory.exists()) {
                    directory.mkdirs()
                } else {
                    val toDownload = File(folder + fileName)
                    if (toDownload.exists()) toDownload.delete()
                }

                val output: OutputStream = FileOutputStream(folder + fileName)
                val data = ByteArray(1024)
                var total: Long = 0
                // Copies in 1024-byte chunks. Percent = total * 100 / length, computed in Long to
                // avoid overflow: 512,000 of 2,048,000 bytes gives 25.
                while (input.read(data).also { count = it } != -1) {
                    total += count.toLong()
                    publishProgress(
                        "" + (total * 100 / lengthOfFile).toInt(),
                        humanReadableByteCount(total, true),
                        humanReadableByteCount(lengthOfFile.toLong(), true)
                    )
                    output.write(data, 0, count)
                }
                output.flush()
                output.close()
                input.close()
                isDownloaded = true
                getString(R.string.downloaded).replace("%path%", folder + fileName)
            } catch (e: Exception) {
                // Any exception becomes the error text, and onPostExecute then shows the failure
                // state.
                Log.e("Error: ", e.message)
                isDownloaded = false
                getString(R.string.error_dw)
            }
        }

        /**
         * progress[0] is the percent, progress[1] the downloaded size and progress[2] the total
         * size. The percent string uses "---" as its placeholder.
         */
        override fun onProgressUpdate(vararg progress: String) {
            if (mProgressBar != null) mProgressBar?.progress = progress[0].toInt()
            if (mTextViewPercents != null) mTextViewPercents?.text =
                getString(R.string.percent).replace("---", progress[0])
            if (mTextViewProgress != null) mTextViewProgress?.text =
                getString(R.string.progress).replace("%chunk%", progress[1])
                    .replace("%total%", progress[2])
        }

        /**
         * On success it launches the installer with a content URI from N on and a file URI before
         * N. On failure it shows the check-internet texts.
         */
        override fun onPostExecute(message: String) {
            if (isDownloaded) {
                if (mProgressBar != null) mProgressBar?.progress = 100
                if (mTextViewProgress != null) mTextViewProgress?.text = getString(R.string.done)
                if (mTextViewDownload != null) mTextViewDownload?.text =
                    getString(R.string.complete_dw)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()


                val toInstall = File(folder, fileName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val apkUri =
                        FileProvider.getUriForFile(activity!!, "ru.eldario.onlinerplauncher.fileprovider", toInstall)
                    // ACTION_INSTALL_PACKAGE with a FileProvider URI and a read grant, so the
                    // installer can open the file.
                    val intent = Intent(Intent.ACTION_INSTALL_PACKAGE)
                    intent.data = apkUri
                    intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    context.startActivity(intent)
                } else {
                    val apkUri = Uri.fromFile(toInstall)
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    context.startActivity(intent)
                }
            } else {
                if (mProgressBar != null) mProgressBar?.progress = 0
                if (mTextViewProgress != null) mTextViewProgress?.text =
                    getString(R.string.check_internet)
                if (mTextViewDownload != null) mTextViewDownload?.text =
                    getString(R.string.error_dw_title)
                Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
            }
        }
    }

    companion object {
        /**
         * TAG is used only for the permission-denied log line.
         */
        private const val TAG = "InstallActivity"
        private const val HOST = "https://files.example"
        /**
         * Shared across all instances. The APK success path in statusMessage resets it to false.
         */
        private var is_apk_downloaded: Boolean = false

        /**
         * Path relative to the external storage root, used by DownloadFile, checkGameFiles and
         * getDownloadFiles. It must keep its trailing separator because it is joined by
         * concatenation.
         */
        var DIRECTORY_PATH = "Android/"

        private var download_id: Long = -1L

        /**
         * Request code shared by every storage permission request and by onActivityResult.
         */
        const val WRITE_REQUEST_CODE = 300

        /**
         * Uses File(directory, filename). For example, ("/sdcard/Download/", "a.apk") checks
         * /sdcard/Download/a.apk.
         */
        @JvmStatic
        fun isFileExist(directory: String, filename: String): Boolean {
            val toInstall = File(directory, filename)
            return toInstall.exists()
        }



        /**
         * Free bytes divided by 1,048,576. For example, 250,000 blocks × 4096 bytes =
         * 1,024,000,000 bytes, which is about 976.56. Both factors are converted to Long first, so
         * the product cannot overflow Int.
         */
        fun megabytesAvailable(fileName: String): Float {
            val stat = StatFs(File(fileName).path)
            return stat.availableBlocks
                .toLong() * stat.blockSize.toLong() / 1048576f
        }

        /**
         * The Intent is stored in a plain field, not in the arguments bundle. The bundle holds
         * only an ORDER_ID timestamp.
         */
        @JvmStatic
        fun newInstance(intent: Intent): InstallFragment {
            val fragment = InstallFragment()
            val bundle = Bundle(1)
            bundle.putLong("ORDER_ID", System.currentTimeMillis())
            fragment.arguments = bundle
            fragment.intent = intent
            return fragment
        }

        /**
         * The exponent is the floor of log base 1000 (or 1024) of the byte count. For example,
         * 1,536,000 with si gives exp 2, prefix 'M' and "1.5 MB", and 1536 without si gives "1.5
         * KiB". Values below the unit stay in bytes, and String.format uses the default locale's
         * decimal mark.
         */
        fun humanReadableByteCount(bytes: Long, si: Boolean): String {
            val unit = if (si) 1000 else 1024
            if (bytes < unit) return "$bytes B"
            val exp = (Math.log(bytes.toDouble()) / Math.log(unit.toDouble())).toInt()
            val pre =
                (if (si) "kMGTPE" else "KMGTPE")[exp - 1].toString() + if (si) "" else "i"
            return java.lang.String.format("%.1f %sB", bytes / Math.pow(unit.toDouble(), exp.toDouble()), pre)
        }

        /**
         * Builds a 7z command line. `x` keeps the paths stored in the archive, `-o` (with no
         * space) sets the output directory, and `-aoa` overwrites existing files without asking.
         * Both paths are wrapped in single quotes.
         */
        fun getExtractCmd(archivePath: String?, outPath: String?): String {
            return java.lang.String.format("7z x '%s' '-o%s' -aoa", archivePath, outPath)
        }

        /**
         * Copies in 8 KB chunks until read returns -1. Neither stream is closed here, so closing
         * them is up to the caller.
         */
        @Throws(IOException::class)
        fun streamCopy(input: InputStream, out: OutputStream) {
            val buffer = ByteArray(8192)
            var len: Int
            while (input.read(buffer).also { len = it } != -1) {
                out.write(buffer, 0, len)
            }
            System.gc()
        }

        /**
         * Checks the files in the cached SampFiles list under external storage + DIRECTORY_PATH,
         * and returns false when there is no cache. With check = true every entry must exist.
         * Otherwise checkExists entries must exist and checkHash entries must match their MD5
         * ignoring case. Null entries are skipped, and an empty list returns true.
         */
        fun checkGameFiles(context: Context, check: Boolean = false): Boolean {
            SharedPref.getInstance(context).apply {
                val sampFileList =
                    Gson().fromJson(
                        loadString(SharedPref.CACHE_SAMP_FILES),
                        SampFiles::class.java
                    )
                Log.i("mainLogs", "IF: checkGameFiles(): it=$sampFileList, check=$check")

                if (sampFileList != null) {
                    Log.i("mainLogs", "IF: checkGameFiles(): 1")

                    for (file in sampFileList.list) {
                        Log.i("mainLogs", "IF: checkGameFiles(): 2, file=$file")
                        if (file != null) {
                            val exists = File(
                                Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH + file.path
                            ).exists()
                            Log.i("mainLogs", "IF: checkGameFiles(): file=${file.path}, exists=$exists")

                            if (check) {
                                if (!exists) {
                                    Log.i("mainLogs", "IF: checkGameFiles(): file=${file.path}, not exists break")
                                    return false
                                }

                            } else if (file.checkExists) {
                                if (!exists) {
                                    Log.i("mainLogs", "IF: checkGameFiles(): file=${file.path}, not exists break")
                                    return false
                                }

                            } else if (file.checkHash) {
                                val hashEqual = file.hash.equals(
                                    Utils.fileToMD5(
                                        Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH + file.path
                                    ), ignoreCase = true
                                )
                                Log.i("mainLogs", "IF: checkGameFiles(): file=${file.path}, exists=$exists, hashEqual=$hashEqual")

                                if (!hashEqual)
                                    return false
                            }


                        }

                    }
                    return true
                }
            }
            return false
        }

        /**
         * Lists the cached SampFiles entries that need downloading. That means checkExists entries
         * that are missing, plus checkHash entries whose MD5 differs from the stored hash ignoring
         * case. Returns an empty list when there is no cache.
         */
        fun getDownloadFiles(context: Context): ArrayList<SampFile> {
            SharedPref.getInstance(context).apply {
                val loadFiles = ArrayList<SampFile>()
                val sampFileList =
                    Gson().fromJson(
                        loadString(SharedPref.CACHE_SAMP_FILES),
                        SampFiles::class.java
                    )
                if (sampFileList != null) {

                    for (file in sampFileList.list) {
                        if (file != null) {
                            val file_name =
                                Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH + file.path
                            val exists = File(file_name).exists()
                            Log.i("mainLogs", "UFS: getDownloadFiles(): file=$file_name, exists=$exists")

                            // Unlike checkGameFiles, an existing checkExists entry falls through
                            // to the hash test below when checkHash is also set.
                            if (file.checkExists && !exists) {
                                Log.i("mainLogs", "UFS: getDownloadFiles(): file=${file.path}, not exists break")
                                loadFiles.add(file)

                            } else if (file.checkHash) {
                                val hashEqual = file.hash.equals(Utils.fileToMD5(file_name), ignoreCase = true)
                                Log.i("mainLogs", "UFS: getDownloadFiles(): file=$file_name, hashEqual=$hashEqual")

                                if (!hashEqual) {
                                    loadFiles.add(file)
                                    Log.i("mainLogs", "UFS: checkGameFiles(): hash=${file.hash}, fileToMD5=${Utils.fileToMD5(file_name)},")
                                }
                            }

                        }
                    }
                }
                return loadFiles
            }
        }

    }
}
