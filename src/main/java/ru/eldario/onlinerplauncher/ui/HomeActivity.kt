/*
 * Runs the launcher's main screen. It swaps a server list, a shop and settings into one container,
 * and lays install, update and help screens over them in a second container. On start it compares
 * cached update data with the installed game and the launcher's version code. From that it shows
 * the update screen, checks for updates, or hands control back to MainActivity. Update checks call
 * Api on an IO thread, cache the reply in SharedPref, and report state 1 then 2 on the settings
 * broadcast. The show, back and update methods share the three show flags, and a server tap writes
 * the server id into the game's ini file through the shared companion Ini before the game starts.
 */
package ru.eldario.onlinerplauncher.ui

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

import kotlinx.android.synthetic.main.activity_home.*

import org.ini4j.Ini

import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.EasyPermissions.hasPermissions

import ru.eldario.onlinerplauncher.Api
import ru.eldario.onlinerplauncher.MainActivity
import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.models.Server
import ru.eldario.onlinerplauncher.ui.adapter.ServerAdapter
import ru.eldario.onlinerplauncher.ui.fragments.HelpFragment
import ru.eldario.onlinerplauncher.ui.fragments.OurServersFragment
import ru.eldario.onlinerplauncher.ui.fragments.SettingsFragment
import ru.eldario.onlinerplauncher.ui.fragments.ShoppingFragment
import ru.eldario.onlinerplauncher.ui.fragments.UpdateFragment
import ru.eldario.onlinerplauncher.ui.service.UpdateFilesService

/**
 * Serves as the ServerAdapter callback target (onServerClick, showSettingsFragment) and receives
 * EasyPermissions results, which are only logged.
 */
class HomeActivity : AppCompatActivity(), ServerAdapter.IServerAdapter,
    EasyPermissions.PermissionCallbacks {

    /**
     * Holds the tab in the main container: 0 before the first resume, 1 for servers, 2 for the
     * shop and 3 for settings. A tab tap compares against it so the current tab is not reloaded.
     */
    private var currentFragment = 0
    /**
     * Set only while the help overlay is added by showHelpFragment. The system back handler reads
     * it to decide whether to pop.
     */
    var showHelpFragment = false
    /**
     * Stays true while an install overlay is shown. While it is true, checkForUpdates does
     * nothing, showInstallFragment does not open a second overlay, and system back is ignored.
     */
    var showInstallFragment = false
    /**
     * Stays true while the update overlay is shown. showUpdateFragment checks it to avoid a second
     * overlay, and system back is ignored while it is set.
     */
    var showUpdateFragment = false
    /**
     * Collects the update requests so onDestroy can dispose them, which stops their callbacks from
     * touching a destroyed activity.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        // Installs the client straight away when the game package is missing; fromLocal only
        // affects the log line inside installFullApk.
        Log.i("mainLogs", "HA:onCreate")

        // Apk is not installed
        if (!appInstalledOrNot(this)) installFullApk(fromLocal = true)

        // Client was apk installed
        if (intent.getBooleanExtra("apkInstalled", false))
            // Shown only when the launching intent carries apkInstalled=true; onStart reads the
            // same extra to skip its update check.
            Toast.makeText(
                this,
                "Клиент был успешно установлен! Теперь вы можете начать играть.",
                Toast.LENGTH_LONG
            ).show()

        // Subscribes to the online_rp topic; the result is only logged and no later code depends
        // on it.
        FirebaseMessaging.getInstance().subscribeToTopic("online_rp")
            .addOnCompleteListener { task ->
                Log.d("mainNotification", "FM:getInstance, isSuccessful=${task.isSuccessful}")
            }

        // Get token firebase
        FirebaseInstanceId.getInstance().instanceId
            .addOnCompleteListener(OnCompleteListener { task ->
                if (!task.isSuccessful) {
                    // On failure this returns from the listener only, so the rest of onCreate is
                    // unaffected.
                    Log.w("mainNotification", "getInstanceId failed", task.exception)
                    return@OnCompleteListener
                }
                // Get new Instance ID token
                val token = task.result?.token
                // Log without exposing the token itself
                val msg = "FirebaseToken: hasToken=${token != null}"
                // Only the presence of a token is logged; the token itself is not stored or sent
                // anywhere here.
                Log.d("mainNotification", msg)
            })


        // From API 23, every create of this activity opens the system prompt again until the app
        // is exempt from battery optimisation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val intent = Intent()
            val pm =
                getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                intent.action =
                    ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                intent.data = Uri.parse("package:$packageName")
                startActivity(intent)
            }
        }

    }

    /**
     * Clears the running-service flag first, then installs whichever APK the intent names. When
     * both flags are set, installFullApk runs twice with the same filename; the second call passes
     * true only as fromLocal.
     */
    fun updateGameOrLauncher(intent: Intent) {
        SharedPref.getInstance(this).saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)
        if (intent.getBooleanExtra("is_update_launcher", false)) {
            installFullApk(intent.getStringExtra("filename"))
        }
        if (intent.getBooleanExtra("is_update_game", false)) {
            installFullApk(intent.getStringExtra("filename"), true)
        }
    }

    /**
     * Picks the APK name in this order: the explicit argument, then the activity's own launching
     * intent extras, then the client name in the cached update. The file is always looked up in
     * the public Downloads folder.
     */
    fun installFullApk(fileName: String? = null, fromLocal: Boolean = false) {
        val directory = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS
        )
            .toString() + File.separator

        // The cached reply from checkForUpdates; it can be null when nothing has been cached yet.
        val clientUpdate = Gson().fromJson(
            SharedPref.getInstance(this).loadString(SharedPref.CACHE_CLIENT_UPDATE),
            GetUpdate::class.java
        )
        Log.i(
            "mainLogs",
            "HA: installFullApk, fromLocal=${fromLocal}, directory${directory}, fileName=${fileName}, " +
                    "is_update_launcher=${intent.getBooleanExtra("is_update_launcher", false)}, " +
                    "filename=${intent.getStringExtra("filename")}"
        )
        // With no argument, both update flags read the same filename extra from the activity's
        // launching intent, and the non-null assertion requires that extra to be present.
        if (fileName == null) {
            if (intent.getBooleanExtra("is_update_launcher", false)) {
                installApk(directory, intent.getStringExtra("filename")!!)
            } else if (intent.getBooleanExtra("is_update_game", false)) {
                installApk(directory, intent.getStringExtra("filename")!!)
            } else {
                // The last fallback returns without installing when there is no cached client
                // name.
                installApk(directory, clientUpdate?.client?.name ?: return)
            }
        } else {
            installApk(directory, fileName)
        }
    }

    /**
     * Runs on every resume so that the ini, the tab listeners and the progress receiver are fresh
     * each time the screen comes back.
     */
    override fun onResume() {
        super.onResume()
        Log.i("mainLogs", "HA:onResume")

        initIniFile()

        // First start load OurServersFragment
        if (currentFragment == 0) {
            // Only the first resume loads the server list; later resumes keep whichever tab was
            // open.
            currentFragment = 1
            mOurServersFragment = OurServersFragment.newInstance(this)
            // Stores the new fragment in the companion so onServerClick and onBackPressed(remove)
            // can refresh it.
            replaceFragment(mOurServersFragment!!)
        }

        // Button Launcher click
        rlPlay.setOnClickListener {
            // The play tab has no label of its own, so tapping it sets both the settings and shop
            // labels to the unselected colour.
            tvSettings.setTextColor(Color.parseColor("#7AAED4"))
            tvShop.setTextColor(Color.parseColor("#7AAED4"))

            // Skips the reload when the server list is already showing.
            if (currentFragment != 1) {
                currentFragment = 1
                mOurServersFragment = OurServersFragment.newInstance(this)
                replaceFragment(mOurServersFragment!!)
            }
        }

        shoppingFragment.setOnClickListener {
            // Plays a scale animation on the tab before the fragment is swapped.
            val ring = AnimationUtils.loadAnimation(this, R.anim.scale_up)
            shoppingFragment.startAnimation(ring)

            tvSettings.setTextColor(Color.parseColor("#7AAED4"))
            tvShop.setTextColor(Color.parseColor("#FFFFFF"))
            // The 80 ms delay lets the animation begin first. Because currentFragment is checked
            // inside the runnable, two quick taps queue two runnables but only the first replaces;
            // the second sees 2 and skips.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                if (currentFragment != 2) {
                    currentFragment = 2
                    replaceFragment(ShoppingFragment.newInstance())
                }
            }, 80)

        }

        settingsFragment.setOnClickListener {
            showSettingsFragment()
        }

        Log.d(
            "mainLogs",
            "HA: onResume: registerReceiver:mainBroadcastReceiver"
        )
        // UPDATE PROGRESS -----------------------------------------------------------------------------
        try {
            // Resets the install flag on each resume, so a progress broadcast received afterwards
            // can open the install overlay again.
            if (showInstallFragment) showInstallFragment = false

            // Listens for progress broadcasts from the update flow. It is unregistered in onStop,
            // not in onPause.
            LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                    mainBroadcastReceiver,
                    IntentFilter("ru.eldario.onlinerplauncher.update.ui.main_activity")
                )
        } catch (e: Exception) {
            // Any failure while registering is only logged, and the resume continues.
            Log.d(
                "mainLogs",
                "HA: onResume: registerReceiver:mainBroadcastReceiver, ERROR - $e"
            )
        }

    }

    /**
     * Uses the same animate-then-swap pattern as the shop tab, with index 3. It is also reachable
     * through the adapter interface.
     */
    override fun showSettingsFragment() {
        val ring = AnimationUtils.loadAnimation(this, R.anim.scale_up)
        settingsFragment.startAnimation(ring)

        tvSettings.setTextColor(Color.parseColor("#FFFFFF"))
        tvShop.setTextColor(Color.parseColor("#7AAED4"))
        Handler(Looper.getMainLooper()).postDelayed(Runnable {
            if (currentFragment != 3) {
                currentFragment = 3
                replaceFragment(SettingsFragment.newInstance())
            }
        }, 80)

    }

    /**
     * Checks the game's data files on a background thread. A non-null listener means the caller
     * wants a result; without one, the method also decides whether to return to MainActivity or
     * run checkForUpdates.
     */
    fun checkFiles(listener: ICheckForUpdates? = null) {
        Log.i("mainLogs", "HA: checkFiles --------------------------------------")
        // State 1 is both broadcast and saved, so a settings screen opened later can read the same
        // in-progress state.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
            putExtra("btnCheckForUpdated", 1)
        })
        SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 1)

        // getDownloadFiles runs off the main thread; every UI change below is posted back with
        // runOnUiThread.
        AsyncTask.execute {
            val sampFiles = InstallFragment.getDownloadFiles(this)
            Log.i("mainLogs", "HA: sampFiles=${sampFiles.size}, startService")

            // -------- CHECK FILES -------
            if (appInstalledOrNot(this) && sampFiles.size != 0) {
                // The game is installed but files are listed. The method reports state 2, calls
                // needUpdate, and opens an install overlay whose intent carries the file list as
                // JSON plus download_samp_files, the same extra that mainBroadcastReceiver reads.
                Log.i("mainLogs", "HA: checkFiles ------ download_samp_files")
                runOnUiThread {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
                        putExtra("btnCheckForUpdated", 2)
                    })

                    SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 2)
                    listener?.needUpdate()

                    val intent = Intent().apply {
                        putExtra(
                            "files", Gson().toJson(sampFiles)
                        )
                        putExtra(
                            "download_samp_files", true
                        )
                    }
                    showInstallFragment(
                        InstallFragment.newInstance(intent),
                        "InstallFragment"
                    )
                }
            } else {
                // Without a listener, the no-files case sends nothing here and goes straight on to
                // the decision below.
                if (listener != null) {
                    Log.i("mainLogs", "HA: checkFiles ------ noUpdates")
                    runOnUiThread {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
                            putExtra("btnCheckForUpdated", 2)
                        })

                        SharedPref.getInstance(this).saveInt("btnCheckForUpdated", 2)
                        listener.noUpdates()
                    }
                }
            }

            // This decision is made only without a listener. Example: game missing and 3 files
            // listed leads to MainActivity and finish; game missing and 0 files leads to
            // checkForUpdates. If the game is installed with files listed, both blocks are queued
            // in order, so the overlay sets showInstallFragment first and the later
            // checkForUpdates returns at once.
            val fromSettings = listener != null
            if (!fromSettings) {
                if (!appInstalledOrNot(this) && sampFiles.size != 0) {
                    Log.i("mainLogs", "HA: checkFiles ------ start MainActivity")
                    runOnUiThread {
                        startActivity(Intent(this, MainActivity::class.java))
                        finish()
                    }
                } else {
                    runOnUiThread {
                        Log.i(
                            "mainLogs",
                            "HA: checkFiles ------ checkForUpdates"
                        )
                        checkForUpdates()
                    }
                }
            }
        }
    }

    /**
     * Runs after onCreate and on every return to the screen, deciding from cached data alone which
     * overlay or activity comes next.
     */
    override fun onStart() {
        super.onStart()

        val pInfo: PackageInfo?
        val pm: PackageManager = packageManager
        val sharedPref = SharedPref.getInstance(this)

        // pInfo stays null when the game package is absent, which makes the game count as up to
        // date below.
        pInfo = if (appInstalledOrNot(this)) {
            pm.getPackageInfo(GTASA_PACKAGE_NAME, 0)
        } else {
            null
        }


        // Reads the reply that checkForUpdates cached last time; it is null before the first
        // successful check.
        val clientUpdate = Gson().fromJson(
            sharedPref.loadString(SharedPref.CACHE_CLIENT_UPDATE),
            GetUpdate::class.java
        )

        // When there is no cache or no launcher entry, the launcher counts as current. Otherwise a
        // server versionCode of 25 marks it as needing an update, while 24 or lower does not.
        var launcherDownloaded = false
        var gameDownloaded = false
        if (clientUpdate == null || clientUpdate.launcher == null) {
            launcherDownloaded = true
        } else {
            if (clientUpdate.launcher?.versionCode!! <= 24) launcherDownloaded =
                true
            if (clientUpdate.launcher?.versionCode!! > 24) launcherDownloaded =
                false
        }

        // Example: installed game versionCode 10 against a cached client 12 means the game needs
        // an update; with 12 against 12, or with the game not installed, it counts as current.
        if (clientUpdate?.client == null || clientUpdate.client?.versionCode == null || pInfo == null) {
            gameDownloaded = true
        } else {
            if (pInfo?.versionCode!! >= clientUpdate?.client?.versionCode!!) gameDownloaded = true
            if (pInfo?.versionCode!! < clientUpdate?.client?.versionCode!!) gameDownloaded = false
        }

        Log.i(
            "mainLogs",
            "HA:onStart getGameUpdates(): launcher - $launcherDownloaded, game - $gameDownloaded, apkInstalled=${intent.getBooleanExtra("apkInstalled", false)}"
        )
        // Either update is pending, so the cache is refreshed without opening a second overlay,
        // and the update screen is shown right away from the cached data.
        if (!launcherDownloaded || !gameDownloaded) {
            checkForUpdates(isShowUpdateFragment = false)
            showUpdateFragment(UpdateFragment.newInstance(clientUpdate), "UpdateFragment")
        } else {
            // Apk is not installed
            if (!intent.getBooleanExtra(
                    "apkInstalled",
                    false
                )
            ) {
                // -------- CHECK UPDATES -------
                sharedPref.saveBoolean(SharedPref.UPDATE_IN_PROGRESS, false)
                // While an install overlay is open, no check starts. Without storage permission,
                // the request's outcome reaches the EasyPermissions callbacks, which only log it.
                if (!showInstallFragment) {
                    if (hasPermissions(this, WRITE_EXTERNAL_STORAGE)) {
                        checkForUpdates()
                    } else {
                        // Do not have permissions, request them now
                        EasyPermissions.requestPermissions(
                            this,
                            getString(R.string.error_rg),
                            InstallFragment.WRITE_REQUEST_CODE,
                            WRITE_EXTERNAL_STORAGE
                        )
                    }
                }

                // Closes a leftover update overlay once nothing is pending.
                if (showUpdateFragment) removeUpdateFragment()
            }
        }


        Log.i("mainLogs", "HA:onStart, checkFiles --- showInstallFragment=${showInstallFragment}")
        // -------- CHECK FILES -------
        if (showInstallFragment) {
            // After 10 s, stops UpdateFilesService when the game is installed and its data
            // directory exists; otherwise the service is left running.
            Handler(Looper.getMainLooper()).postDelayed(Runnable {
                val isAppInstalled = appInstalledOrNot(this@HomeActivity)
                Log.i(
                    "mainLogs",
                    "HA:onStart, checkFiles --- showInstallFragment=$showInstallFragment, " +
                            "appInstalledOrNot=${isAppInstalled}, " +
                            "isDirectoryExist=${MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)}, " +
                            "stopService:10000ms"
                )
                if (isAppInstalled) {
                    if (MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)) {
                        stopService(Intent(this, UpdateFilesService::class.java))
                    }
                }
            }, 10000)
        } else {
            val isAppInstalled = appInstalledOrNot(this@HomeActivity)
            Log.i(
                "mainLogs",
                "HA:onStart, finish --- showInstallFragment=$showInstallFragment, " +
                        "appInstalledOrNot=${isAppInstalled}, " +
                        "isDirectoryExist=${MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData)}, " +
                        "stopService:10000ms"
            )
            // Without an install overlay, the screen needs both the game and its data directory.
            // If either is missing, it hands over to MainActivity and closes.
            if (!(isAppInstalled && MainActivity.isDirectoryExist(UpdateFilesService.rockStarDirData))) {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }
    }

    /**
     * Fetches the update description from the saved URL and caches it. When isShowUpdateFragment
     * is true, it reports through the listener and may open the update overlay. When false, a
     * successful reply is only cached and the listener is not called.
     */
    fun checkForUpdates(listener: ICheckForUpdates? = null, isShowUpdateFragment: Boolean = true) {
        val sharedPref = SharedPref.getInstance(this)
        val isFull = SharedPref.getInstance(this).loadBoolean("is_full")
        val pm: PackageManager = this.packageManager
        Log.i(
            "mainLogs",
            "HA: checkForUpdates(): showInstallFragment=$showInstallFragment, " +
                    "showUpdateFragment=$showUpdateFragment, version=1.0.9, " +
                    "versionCode=24," +
                    " URL_UPDATE=${sharedPref.loadString(SharedPref.URL_UPDATE)}"
        )
        // Returns before any request while an install overlay is shown, so the listener is never
        // called in that case.
        if (showInstallFragment) return
        val pInfo: PackageInfo? = if (appInstalledOrNot(this)) {
            pm.getPackageInfo(GTASA_PACKAGE_NAME, 0)
        } else {
            null
        }

        // The request runs on the IO scheduler and is observed on the main thread. It is kept in
        // disposable, which onDestroy disposes.
        disposable.add(Api.getInstance()
            .getUpdates(
                sharedPref.loadString(SharedPref.URL_UPDATE)
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    Log.i("mainLogs", "SF: getLauncherUpdates(): SUCCESS - $it, isFull=$isFull")
                    if (it != null) {
                        // Caches the file list and the archive URL only when the reply has files;
                        // the full reply is cached below regardless.
                        if (it.files != null) {
                            sharedPref.saveString(
                                SharedPref.CACHE_SAMP_FILES,
                                Gson().toJson(it.files)
                            )

                            sharedPref.saveString(
                                SharedPref.CACHE_EXTRAS_URL,
                                it.files!!.archive.url
                            )
                        }

                        // onStart and installFullApk read this cached reply on later calls.
                        sharedPref.saveString(SharedPref.CACHE_CLIENT_UPDATE, Gson().toJson(it))
                    }

                    // The version comparison matches onStart; see there for worked numbers.
                    if (isShowUpdateFragment) {
                        var launcherDownloaded = false
                        var gameDownloaded = false
                        if (it == null || it?.launcher == null) {
                            launcherDownloaded = true
                        } else {
                            if (it.launcher?.versionCode!! <= 24) launcherDownloaded =
                                true
                            if (it.launcher?.versionCode!! > 24) launcherDownloaded =
                                false
                        }

                        if (it.client == null || it.client?.versionCode == null || pInfo == null) {
                            gameDownloaded = true
                        } else {
                            // Compares only when the installed package reports a version code.
                            if (pInfo?.versionCode != null) {
                                if (pInfo?.versionCode!! >= it.client?.versionCode!!) gameDownloaded =
                                    true
                                if (pInfo?.versionCode!! < it.client?.versionCode!!) gameDownloaded =
                                    false
                            }
                        }

                        Log.i(
                            "mainLogs",
                            "HA: getGameUpdates(): launcher - $launcherDownloaded, game - $gameDownloaded"
                        )
                        // The callback already runs on the main thread, so runOnUiThread runs the
                        // block immediately.
                        if (!launcherDownloaded || !gameDownloaded) {
                            runOnUiThread {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
                                    putExtra("btnCheckForUpdated", 2)
                                })

                                sharedPref.saveInt("btnCheckForUpdated", 2)
                                listener?.needUpdate()
                            }
                            // Does nothing if the update overlay is already open.
                            showUpdateFragment(UpdateFragment.newInstance(it), "UpdateFragment")
                        } else {
                            runOnUiThread {
                                LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
                                    putExtra("btnCheckForUpdated", 2)
                                })

                                // UPDATE_IN_PROGRESS is cleared only on the up-to-date path.
                                sharedPref.saveBoolean(SharedPref.UPDATE_IN_PROGRESS, false)
                                sharedPref.saveInt("btnCheckForUpdated", 2)
                                listener?.noUpdates()
                            }
                        }
                    }
                },
                {
                    // A failed request reports state 2 and noUpdates, so onServerClick goes on to
                    // checkFiles and the launch even when the server cannot be reached.
                    runOnUiThread {
                        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ru.eldario.onlinerplauncher.settings.receiver").apply {
                            putExtra("btnCheckForUpdated", 2)
                        })

                        sharedPref.saveInt("btnCheckForUpdated", 2)
                        listener?.noUpdates()
                    }

                    Log.i("mainLogs", "HA: checkForUpdates(): ERROR - $it")
                }))
    }

    /**
     * Allows commit after state is saved, because delayed runnables and Rx callbacks can call this
     * when the activity is stopping.
     */
    fun replaceFragment(fragment: Fragment) {
        val fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.fragmentContainer, fragment)
        fragmentTransaction.commitAllowingStateLoss()
    }

    /**
     * Reloads the ini in both the activity and the server list, then hides the overlay container
     * and clears the install and update flags. It empties the container's views but does not pop
     * the fragment back stack.
     */
    fun onBackPressed(remove: Boolean = false) {
        initIniFile()
        mOurServersFragment?.initIniFile()

        Log.i(
            "mainLogs", "HA: onBackPressed:remove=${remove}, " +
                    "showHelpFragment=${showHelpFragment}, showInstallFragment=${showInstallFragment}"
        )
        if (showInstallFragment) {
            showInstallFragment = false
            helpFragmentContainer.removeAllViewsInLayout()
            helpFragmentContainer.visibility = View.GONE
        }

        if (showUpdateFragment) {
            showUpdateFragment = false
            helpFragmentContainer.removeAllViewsInLayout()
            helpFragmentContainer.visibility = View.GONE
        }
    }

    /**
     * Pops the help overlay if it is shown. While an install or update overlay is open, back is
     * swallowed; otherwise the default behaviour runs.
     */
    override fun onBackPressed() {
        Log.i(
            "mainLogs", "HA: onBackPressed, showHelpFragment=${showHelpFragment}, " +
                    "showInstallFragment=${showInstallFragment}"
        )
        if (showHelpFragment) {
            showHelpFragment = false
            // Keeps the container visible when an install overlay lies under the help screen.
            if (!showInstallFragment) helpFragmentContainer.visibility = View.GONE
            super.onBackPressed()
        } else {
            if (showInstallFragment || showUpdateFragment) return
            super.onBackPressed()
        }
    }

    /**
     * Disposes pending update requests so their callbacks cannot reach a destroyed activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposable.dispose()
    }

    /**
     * Opens the system installer for a file in the given directory. API 26 and later first needs
     * the unknown-sources permission, API 24 and later use a FileProvider content URI, and older
     * versions use a plain file URI.
     */
    private fun installApk(directory: String, fileName: String) {
        val toInstall = File(directory, fileName)
        Log.d(
            "mainLogs",
            "HA: installApk: toInstall=${toInstall.exists()}, directory=${directory}, fileName=${fileName}"
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the permission, this opens the system setting for this package.
                // onActivityResult retries installFullApk when it returns RESULT_OK.
                if (!packageManager.canRequestPackageInstalls()) {
                    // User not allowed install the app
                    startActivityForResult(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            "package:$packageName".toUri()
                        ), REQUEST_INSTALL_PACKAGES
                    )
                } else {
                    // User allowed install the app
                    val apkUri: Uri = FileProvider.getUriForFile(
                        this,
                        "ru.eldario.onlinerplauncher.fileprovider", toInstall
                    )

                    // The read-URI grant lets the installer open the FileProvider content URI.
                    val install = Intent(Intent.ACTION_VIEW)
                    // Set flag to give temporary permission to external app to use your FileProvider
                    install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                    // Clear activities above the target in the task
                    install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                    install.data = apkUri
                    startActivity(install)
                }
            } else {
                // API 24 and 25 take the same FileProvider path without the permission check,
                // which exists only from API 26.
                val apkUri: Uri = FileProvider.getUriForFile(
                    this,
                    "ru.eldario.onlinerplauncher.fileprovider", toInstall
                )

                val install = Intent(Intent.ACTION_VIEW)
                // Set flag to give temporary permission to external app to use your FileProvider
                install.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                // Clear activities above the target in the task
                install.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                install.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)
                install.data = apkUri
                startActivity(install)
            }
        } else {
            // Before API 24 a file URI is passed directly, with the APK MIME type set explicitly.
            val apkUri: Uri = Uri.fromFile(toInstall)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        }
    }

    /**
     * Handles the install-permission and storage-request results, then forwards every result to
     * all attached fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("mainLogs", "HA: onActivityResult: requestCode=${requestCode}, resultCode=${resultCode}")
        if (REQUEST_INSTALL_PACKAGES == requestCode) {
            if (resultCode == RESULT_OK) {
                // The filename comes from the activity's launching intent, not from data. If it is
                // null, installFullApk falls back to its extras and the cached client name.
                val filename = intent.getStringExtra("filename")
                installFullApk(filename)
            }
        }

        // A storage result with RESULT_OK starts a normal update check.
        if (requestCode == InstallFragment.WRITE_REQUEST_CODE && resultCode == RESULT_OK) {
            Log.i("mainLogs", "HA: checkForUpdates() -------------------------------------- 2")
            checkForUpdates()
        }

        // pass to child fragments
        supportFragmentManager.fragments // list of fragments
            .forEach { fragment -> fragment.onActivityResult(requestCode, resultCode, data) }

    }

    /**
     * Shared across all HomeActivity instances; ini and mOurServersFragment outlive any single
     * activity.
     */
    companion object {
        /**
         * Scans the installed applications for the game package and returns true at the first
         * match.
         */
        fun appInstalledOrNot(context: Context): Boolean {
            val pm = context.packageManager
            try {
                val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
                for (packageInfo in packages) {
                    if (packageInfo.packageName == GTASA_PACKAGE_NAME) return true
                }
            } catch (e: PackageManager.NameNotFoundException) {
            }
            return false
        }

        /**
         * The game's package, used to check whether the game is installed and to build the
         * component that launches it.
         */
        const val GTASA_PACKAGE_NAME = "com.rockstargames.samp"
        /**
         * Request code for the unknown-sources setting, matched again in onActivityResult.
         */
        const val REQUEST_INSTALL_PACKAGES = 20001
        /**
         * Path to the game's ini file under external storage, built once when the companion is
         * first used.
         */
        val fileName =
            Environment.getExternalStorageDirectory()
                .toString() + "/Android/data/$GTASA_PACKAGE_NAME/files/SAMP/samp_settings.ini"
        /**
         * Stays null until initIniFile finds the file with permission granted; the putIni methods
         * do nothing while it is null.
         */
        var ini: Ini? = null
        /**
         * Replaced each time the server tab loads; used to refresh the list after a launch
         * attempt.
         */
        var mOurServersFragment: OurServersFragment? = null

    }

    /**
     * Chains three steps: check for updates, then check files, then launch. Each step runs only
     * from the previous step's noUpdates. A needUpdate at either step just refreshes the server
     * list. If an install overlay is open, checkForUpdates returns at once and the click does
     * nothing.
     */
    override fun onServerClick(data: Server, isIniFileExists: Boolean) {
        var context = this
        checkForUpdates(
            object : ICheckForUpdates {
                override fun noUpdates() {
                    checkFiles(object : ICheckForUpdates {
                        override fun noUpdates() {
                            try {
                                // When the game is missing, the client APK is installed using the
                                // cached client name.
                                if (!appInstalledOrNot(context)) {
                                    installFullApk()
                                } else {
                                    // Stores the clicked server's id under section samp, key
                                    // serverid, and writes the file before the game starts.
                                    if (ini != null) {
                                        ini!!.put("samp", "serverid", data.serverid)
                                        ini!!.store()
                                    }

                                    // A leading dot in the class part is resolved against the
                                    // package name, giving a class inside the game package.
                                    val intent = Intent(GTASA_PACKAGE_NAME)
                                    intent.component = ComponentName.unflattenFromString(
                                        "$GTASA_PACKAGE_NAME/.SAMP"
                                    )
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER)
                                    try {
                                        intent.flags =
                                            Intent.FLAG_ACTIVITY_NEW_TASK
                                        // NEW_TASK starts the game in its own task.
                                        startActivity(intent)
                                    } catch (e: RuntimeException) {
                                        e.printStackTrace()
                                        Toast.makeText(context, "Не удалось запустить игру", Toast.LENGTH_LONG).show()
                                    }
                                }

                                // Refreshes the server list whether or not the launch succeeded.
                                mOurServersFragment?.changeData()
                            } catch (e: Exception) {
                                // Any other failure, such as the ini write throwing, shows the
                                // same toast.
                                Toast.makeText(context, "Не удалось запустить игру", Toast.LENGTH_LONG).show()
                            }

                        }

                        override fun needUpdate() {
                            mOurServersFragment?.changeData()
                        }
                    })
                }

                override fun needUpdate() {
                    mOurServersFragment?.changeData()
                }

            }
        )

    }

    /**
     * Reloads the game's ini from disk. It needs both storage permission and the installed game.
     * When the file is absent, the previous ini is kept rather than cleared.
     */
    fun initIniFile() {
        Log.i("mainLogs", "CF: initIniFile")
        val hasPermission = hasPermissions(this@HomeActivity, WRITE_EXTERNAL_STORAGE)
        Log.i(
            "mainLogs",
            "CF: initIniFile: hasPermission=${hasPermission}, " +
                "appInstalledOrNot = ${appInstalledOrNot(this@HomeActivity)}"
        )
        if (hasPermission && appInstalledOrNot(this@HomeActivity)) {
            val file = File(fileName)
            Log.i(
                "mainLogs",
                "CF: initIniFile: file.exists()=${file.exists()}"
            )
            if (file.exists()) ini = Ini(file)
        }
    }

    /**
     * Writes one value and saves the file, but only when the file exists and ini has been loaded.
     */
    fun putIni(sectionName: String, optionName: String, value: String) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }

    /**
     * Integer overload with the same existence and null guards.
     */
    @Throws(IOException::class)
    fun putIni(sectionName: String, optionName: String, value: Int) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }

    /**
     * Boolean overload with the same existence and null guards.
     */
    @Throws(IOException::class)
    fun putIni(sectionName: String, optionName: String, value: Boolean) {
        val file = File(fileName)
        if (file.exists()) {
            ini?.put(sectionName, optionName, value)
            ini?.store()
        }
    }


    /**
     * Returns "" when the file is missing, and null when ini has not been loaded.
     */
    fun getIni(sectionName: String, optionName: String): String? {
        return if (File(fileName).exists()) {
            ini?.get(sectionName, optionName)
        } else ""
    }

    /**
     * Opens the install overlay for an in-progress update broadcast. Example: inProgress=true,
     * status=STATUS_RUNNING and is_update_game=true opens it. A missing status reads as 0, which
     * is not STATUS_SUCCESSFUL, so it also counts as unfinished.
     */
    val mainBroadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null) return
            val is_update_launcher: Boolean =
                intent.getBooleanExtra("is_update_launcher", false)
            val is_update_game: Boolean =
                intent.getBooleanExtra("is_update_game", false)
            val download_samp_files: Boolean =
                intent.getBooleanExtra("download_samp_files", false)
            val download_configs: Boolean =
                intent.getBooleanExtra("download_configs", false)
            val inProgress: Boolean = intent.getBooleanExtra("inProgress", false)
            val status: Int =
                intent.getIntExtra("status", 0)
            if (inProgress) {
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    // SHOW INSTALL FRAGMENT
                    if (is_update_launcher || is_update_game || download_samp_files || download_configs) {
                        // Opens only one overlay; the received intent is passed unchanged to
                        // InstallFragment.
                        if (!showInstallFragment) {
                            Log.i(
                                "mainLogs",
                                "HomeActivity: mainBroadcastReceiver:onReceive - showInstallFragment=${showInstallFragment}, " +
                                        "inProgress=${inProgress}, is_update_launcher=${is_update_launcher}, is_update_game=${is_update_game}," +
                                        " download_samp_files=${download_samp_files}, download_configs=${download_configs}"
                            )
                            showInstallFragment(
                                InstallFragment.newInstance(intent),
                                "InstallFragment"
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs with the registration in onResume, so progress broadcasts are not received while the
     * activity is stopped.
     */
    override fun onStop() {
        super.onStop()
        Log.i("mainLogs", "HA: onStop")

        Log.d(
            "mainLogs",
            "HA: onStop: unregisterReceiver:mainBroadcastReceiver"
        )
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainBroadcastReceiver)
    }

    /**
     * Adds the help screen on top of whatever the overlay container holds and records it on the
     * back stack, so system back pops it.
     */
    fun showHelpFragment() {
        helpFragmentContainer.visibility = View.VISIBLE

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(
            R.anim.enter_from_right, R.anim.exit_to_left,
            R.anim.enter_from_left, R.anim.exit_to_right
        )
        fragmentTransaction.add(
            R.id.helpFragmentContainer,
            HelpFragment()
        )
        fragmentTransaction.addToBackStack("HelpFragment")
        fragmentTransaction.commitAllowingStateLoss()

        showHelpFragment = true
    }

    /**
     * Replaces any update overlay in the same container, which is why it clears
     * showUpdateFragment. A second call while the flag is set does nothing.
     */
    fun showInstallFragment(fragment: Fragment, tag: String) {
        if (!showInstallFragment) {
            helpFragmentContainer.visibility = View.VISIBLE

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction
                .replace(
                    R.id.helpFragmentContainer,
                    fragment,
                    fragment::class.java.simpleName
                )
                .addToBackStack(null)
                .commitAllowingStateLoss()

            showInstallFragment = true

            if (showUpdateFragment) showUpdateFragment = false
        }
    }

    /**
     * Opens the update overlay once; later calls are ignored until the flag is cleared.
     */
    fun showUpdateFragment(fragment: Fragment, tag: String) {
        if (!showUpdateFragment) {
            helpFragmentContainer.visibility = View.VISIBLE

            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction
                .replace(
                    R.id.helpFragmentContainer,
                    fragment,
                    fragment::class.java.simpleName
                )
                .addToBackStack(null)
                .commitAllowingStateLoss()

            showUpdateFragment = true
        }
    }

    /**
     * Only logs; a denied storage permission leaves onStart waiting for the next start to check
     * again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "HA: onPermissionsDenied requestCode=${requestCode}, perms=${perms}")
    }

    /**
     * Only logs; the next onStart runs the update check now that the permission is held.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "HA: onPermissionsGranted requestCode=${requestCode}, perms=${perms}")
    }

    /**
     * Clears the flag before calling back, so the system back handler does not swallow the press
     * and instead pops the overlay from the back stack.
     */
    fun removeUpdateFragment() {
        showUpdateFragment = false
        onBackPressed()
    }

    /**
     * Result callback for checkForUpdates and checkFiles, invoked on the main thread. needUpdate
     * means a download or update overlay was opened; noUpdates means the caller may continue.
     */
    interface ICheckForUpdates {
        fun needUpdate()
        fun noUpdates()
    }
}
