/*
 * Runs a foreground Android service that downloads launcher and game files through the system
 * DownloadManager, unpacks archives with 7-Zip and reports each step to the UI through local
 * broadcasts. A bound client gets the instance through the binder, hands it parameters with
 * setData, then starts the chain with processAll or downloadFile. Each download runs as a
 * DownloadProcess on its own thread that polls DownloadManager. A finished download goes to
 * statusMessage, which picks the next step itself (unzip, another download, finish or stop) when
 * no install-screen receiver is registered. Per-type started flags, the list of filenames in
 * flight, the unzipping flag and lastActionTime are shared, and a once-a-second timer reads the
 * last two to stop the service after a period with no activity.
 */
package ru.eldario.onlinerplauncher.ui.service

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.DownloadManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.CountDownTimer
import android.os.Environment
import android.os.Environment.DIRECTORY_DOWNLOADS
import android.os.IBinder
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.Gson
import com.hzy.libp7zip.P7ZipApi

import java.io.File
import java.io.File.separator
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.DefaultCfgs
import ru.eldario.onlinerplauncher.models.SampFile
import ru.eldario.onlinerplauncher.ui.InstallFragment
import ru.eldario.onlinerplauncher.ui.InstallFragment.Companion.DIRECTORY_PATH
import ru.eldario.onlinerplauncher.ui.InstallFragment.Companion.isFileExist

/**
 * One instance holds the parameters of one run; its fields are written both on the main thread
 * (timer ticks, AsyncTask callbacks) and on download threads.
 */
class UpdateFilesService : Service() {
    /**
     * The same id is used to create the channel and to build every notification, so the two must
     * stay equal or notifications on API 26+ have no channel.
     */
    private val CHANNEL_ID = "ForegroundService OnlineRP Launcher"

    /**
     * Main target of the run; the type 3 download that follows the cache unpack, the configs step
     * or continueDownload always uses url and filename.
     */
    private var url = ""
    private var filename = ""
    private var is_update_launcher = false
    private var is_main_update_launcher = false
    private var is_update_game = false
    private var download_samp_files = false
    private var download_configs = false
    /**
     * When true, processAll skips the cache entirely and goes straight to the type 3 download of
     * url/filename.
     */
    private var continueDownload = false
    /**
     * Archive fetched as type 1 into the public Downloads folder; processAll checks whether
     * cache_filename is already there before downloading it again.
     */
    private var cache_url = ""
    private var cache_filename = ""
    private var is_full = false
    private var is_update = false

    /**
     * In-memory guard so processAll starts its chain at most once per service instance; onCreate
     * resets it.
     */
    private var inProgress = false
    /**
     * Heartbeat: every download poll, broadcast and unzip tick refreshes it, and the timer in
     * onCreate stops the service once it is more than 100000 ms old.
     */
    var lastActionTime = System.currentTimeMillis()
    /**
     * Started flags, 0 before and 1 after downloadFile accepted that type; a second call with the
     * same type returns early unless retry is set. isSampFilesLoaded is shared by type 2, non-apk
     * type 61 and non-apk type 7, so after any one of them the others are skipped without retry.
     */
    var isCacheLoaded = 0
    var isSampFilesLoaded = 0
    var isUpdateLauncherLoaded = 0
    var isUpdateApkLoaded = 0
    var isApkLoaded = 0
    var isDefaultCfgsLoaded = 0

    /**
     * Returned from onBind so clients in the same process can call this instance directly.
     */
    private val mBinder = MyLocalBinder()
    /**
     * Point to the most recent download only; each downloadFile call replaces them, and a retry
     * stops the previous pair first.
     */
    private var downloadProcess: DownloadProcess? = null
    private var downloadThread: Thread? = null
    /**
     * Names of downloads currently owned by a DownloadProcess; run refuses a filename already
     * listed, so the same file is not enqueued twice. In this class a name leaves the list only on
     * retry or after the type 4 loop.
     */
    var downloadingFilename: ArrayList<String> = arrayListOf()

    /**
     * Set in onCreate and onStartCommand; processAll dereferences it with !!, which holds because
     * onCreate always runs before any binding or start.
     */
    var sharedPref: SharedPref? = null

    /**
     * Allows one apk download at a time across all DownloadProcess objects; set by the apk branch
     * of run and cleared only by stop().
     */
    var apkDownloading: Boolean = false

    /**
     * Last download type whose success statusMessage already acted on; it keeps the follow-up step
     * of a type from running twice in a row and is also sent to the UI.
     */
    var lastSuccessDownloadType = 0

    /**
     * Local binder: getService hands the enclosing instance to a caller in the same process, no
     * IPC involved.
     */
    inner class MyLocalBinder : Binder() {
        fun getService(): UpdateFilesService {
            return this@UpdateFilesService
        }
    }

    companion object {
        /**
         * Public Downloads folder with a trailing separator, so callers can append a bare
         * filename; DownloadManager writes every file here first.
         */
        val directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() + File.separator
        /**
         * Absolute paths built once from the external storage root, DIRECTORY_PATH and fixed
         * subfolders when the companion is first used.
         */
        val rockStarDir = Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH + "data/ru.eldario.onlinerplauncher.files/"
        val rockStarDirData = Environment.getExternalStorageDirectory().toString() + File.separator + DIRECTORY_PATH + "data/com.rockstargames.samp/"

        /**
         * Starts the service as a foreground service; onStartCommand does not read the inputExtra
         * it carries, and the real parameters arrive later through setData.
         */
        fun startService(context: Context, message: String) {
            val startIntent = Intent(context, UpdateFilesService::class.java)
            startIntent.putExtra("inputExtra", message)
            ContextCompat.startForegroundService(context, startIntent)
        }
    }

    /**
     * Copies run parameters from the intent into fields; processAll and statusMessage read them,
     * so this must be called first. A missing string extra becomes the text "null" because the
     * nullable value goes through a string template, and missing booleans become false.
     */
    fun setData(intent: Intent) {
        url = "${intent.getStringExtra("url")}"
        filename = "${intent.getStringExtra("filename")}"
        is_update_launcher = intent.getBooleanExtra("is_update_launcher", false)
        is_main_update_launcher = intent.getBooleanExtra("is_main_update_launcher", false)
        is_update_game = intent.getBooleanExtra("is_update_game", false)
        download_samp_files = intent.getBooleanExtra("download_samp_files", false)
        download_configs = intent.getBooleanExtra("download_configs", false)
        continueDownload = intent.getBooleanExtra("continueDownload", false)

        cache_url = "${intent.getStringExtra("cache_url")}"
        cache_filename = "${intent.getStringExtra("cache_filename")}"
        is_full = intent.getBooleanExtra("is_full", false)
        is_update = intent.getBooleanExtra("is_update", false)
    }

    /**
     * Publishes a download status to both UI screens and, when the install screen is not
     * listening, advances the chain itself. DownloadProcess calls it from its worker thread, so
     * any follow-up download or unzip starts from that thread.
     */
    private fun statusMessage(
        status: Int,
        apk: Boolean,
        downloadType: Int,
        downloadedFilename: String,
        urlDownload: String,
    ) {
        // Marks the run as busy in persistent storage on every status, so processAll in another
        // instance sees it as running.
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)

        lastActionTime = System.currentTimeMillis()
        val localIntent = Intent("ru.eldario.onlinerplauncher.update.ui.install_fragment")
        localIntent.putExtra("intent", true)
        localIntent.putExtra("setStatusMessage", status)
        localIntent.putExtra("apk", apk)
        localIntent.putExtra("downloadType", downloadType)
        localIntent.putExtra("filename", downloadedFilename)
        localIntent.putExtra("url", urlDownload)
        localIntent.putExtra("lastSuccessDownloadType", lastSuccessDownloadType)
        // sendBroadcast returns true only if at least one receiver matched this action; that
        // result decides below whether the service or the install screen drives the next step.
        val sendUpdateUI = LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)

        val ourIntent = Intent("ru.eldario.onlinerplauncher.update.ui.main_activity")
        ourIntent.putExtra("inProgress", true)
        ourIntent.putExtra("is_update_launcher", is_update_launcher)
        ourIntent.putExtra("is_main_update_launcher", is_main_update_launcher)
        ourIntent.putExtra("is_update_game", is_update_game)
        ourIntent.putExtra("download_samp_files", download_samp_files)
        ourIntent.putExtra("download_configs", download_configs)
        ourIntent.putExtra("status", status)
        ourIntent.putExtra("downloadType", downloadType)
        LocalBroadcastManager.getInstance(this).sendBroadcast(ourIntent)

        // Chaining happens only for a success with no install-screen receiver. Example: a type 1
        // cache success unpacks the archive, and P7ZipCommand then downloads url/filename as type
        // 3; a type 3 apk success ends with startFinishActivity.
        if (!sendUpdateUI && status == DownloadManager.STATUS_SUCCESSFUL) {
            if (apk) {
                startFinishActivity()
            } else {
                // Acts once per type: a second success of the same type (for example a retry
                // ending in success again) does nothing.
                if (lastSuccessDownloadType != downloadType) {
                    lastSuccessDownloadType = downloadType

                    // After a type 4 success the service downloads the main apk as type 3 unless
                    // this run was configs-only, in which case it stops.
                    if (downloadType == 4) {
                        if (!download_configs) {
                            downloadFile(url, filename, true, 3)
                        } else {
                            stopService()
                        }
                    } else if (downloadType == 7) {
                        stopService()
                    } else {
                        // Any other non-apk type (2, 61 and others) is taken to be an archive and
                        // unpacked; only type 61 finishes the run after unpacking.
                        unzip(downloadType, downloadedFilename)
                    }
                }
            }
        }
    }

    /**
     * Clears the persisted busy flag and stops; stopForeground is skipped for configs-only runs
     * because startForegroundNotification never went foreground for them.
     */
    fun stopService() {
        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)

        if (!download_configs) {
            stopForeground(true)
        }
        stopSelf()
    }

    /**
     * Entry point after setData: picks the first step from whether the cache archive already sits
     * in Downloads and from continueDownload.
     */
    fun processAll() {
        lastActionTime = System.currentTimeMillis()
        // Runs only if neither this instance nor the persisted flag shows a run in progress;
        // onCreate clears the persisted flag, so the first call on a new instance passes.
        if (!inProgress && !sharedPref!!.loadBoolean(SharedPref.SERVICE_IN_PROGRESS)) {
            inProgress = true

            sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)

            InstallFragment.checkGameFiles(this@UpdateFilesService)

            // Cache absent and no continue: fetch it as type 1; its success leads to unzip and
            // then the type 3 download.
            if (!isFileExist(directory, cache_filename) && !continueDownload) {
                downloadFile(cache_url, cache_filename, false, 1)
            } else if (isFileExist(directory, cache_filename) && !continueDownload) {
                val extractBase = File.separator + DIRECTORY_PATH
                val unzipLocationBase =
                    Environment.getExternalStorageDirectory().toString() + extractBase
                p7ZipCommand =
                    P7ZipCommand(directory + cache_filename, unzipLocationBase, 1)
                p7ZipCommand?.execute()
            } else if (isFileExist(
                    directory,
                    cache_filename
                ) && !is_full && !continueDownload
            ) {
                val extractBase = File.separator + DIRECTORY_PATH
                val unzipLocationBase =
                    Environment.getExternalStorageDirectory().toString() + extractBase
                p7ZipCommand =
                    P7ZipCommand(directory + cache_filename, unzipLocationBase, 1)
                p7ZipCommand?.execute()
            } else if (continueDownload) {
                downloadFile(url, filename, true, 3)
            } else {
                startFinishActivity()
            }
        }
    }

    /**
     * Tells the install screen to show its finish step, then stops the service; the busy flag is
     * cleared before the broadcast so the screen sees an idle service.
     */
    private fun startFinishActivity() {
        lastActionTime = System.currentTimeMillis()

        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)

        //sending broadcast
        val localIntent = Intent("ru.eldario.onlinerplauncher.update.ui.install_fragment")
        localIntent.putExtra("startFinishActivity", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)

        stopService()
    }

    /**
     * Clears the persisted busy flag however the service ends, so a later processAll is not
     * blocked by a stale true.
     */
    override fun onDestroy() {
        lastActionTime = System.currentTimeMillis()

        sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)

        super.onDestroy()
    }

    /**
     * Sends byte counts and percent to the install screen; called from DownloadProcess threads on
     * every poll.
     */
    private fun updateDownloadProgress(
        bytesTotal: Int,
        bytesDownloaded: Int,
        dlProgress: Int,
    ) {
        lastActionTime = System.currentTimeMillis()
        val localIntent = Intent("ru.eldario.onlinerplauncher.update.ui.install_fragment")
        localIntent.putExtra("downloadAllBytes", bytesTotal.toLong())
        localIntent.putExtra("downloadedBytes", bytesDownloaded.toLong())
        localIntent.putExtra("setProgressBar", dlProgress)
        // Reads the type from the current downloadProcess, not from the caller, so while two
        // processes overlap the type shown is the newest one.
        localIntent.putExtra("downloadType", downloadProcess!!.downloadType)
        localIntent.putExtra("intent", true)
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }

    /**
     * Starts a download of one kind on a new thread after a per-type duplicate check. Types 4 and
     * 7 read lists (stored default configs, sampFiles) and ignore urlDownload for the actual
     * files; other types fetch urlDownload into Downloads/filename.
     */
    fun downloadFile(
        urlDownload: String, filename: String, apk: Boolean, downloadType: Int,
        sampFiles: ArrayList<SampFile>? = null,
        retry: Boolean = false,
    ) {
        Log.i(
            "mainLogs",
            "UpdateFilesService: downloadFile: urlDownload=$urlDownload, filename=$filename, apk=$apk, downloadType=$downloadType, sampFiles=$sampFiles, retry=$retry"
        )

        // Example: the first type 1 call sets isCacheLoaded to 1 and continues; a second type 1
        // call without retry returns here; with retry it passes and restarts the download.
        if (downloadType == 1 && isCacheLoaded == 0) {
            isCacheLoaded = 1
        } else if (downloadType == 1 && isCacheLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 2 && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 2 && isSampFilesLoaded == 1 && !retry) {
            return
        }

        // Types 6 and 61 are guarded only when apk is true; non-apk type 61 and type 7 fall back
        // on the shared isSampFilesLoaded flag below.
        if (downloadType == 6 && apk && isUpdateLauncherLoaded == 0) {
            isUpdateLauncherLoaded = 1
        } else if (downloadType == 6 && apk && isUpdateLauncherLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 61 && apk && isUpdateApkLoaded == 0) {
            isUpdateApkLoaded = 1
        } else if (downloadType == 61 && apk && isUpdateApkLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 61 && !apk && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 61 && !apk && isSampFilesLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 7 && !apk && isSampFilesLoaded == 0) {
            isSampFilesLoaded = 1
        } else if (downloadType == 7 && !apk && isSampFilesLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 3 && apk && isApkLoaded == 0) {
            isApkLoaded = 1
        } else if (downloadType == 3 && apk && isApkLoaded == 1 && !retry) {
            return
        }

        if (downloadType == 4 && apk && isDefaultCfgsLoaded == 0) {
            isDefaultCfgsLoaded = 1
        } else if (downloadType == 4 && apk && isDefaultCfgsLoaded == 1 && !retry) {
            return
        }

        // A retry frees the filename for run's duplicate check and ends the previous process:
        // stop() ends its polling loop and clears apkDownloading so the new apk branch can start.
        if (retry) {
            downloadingFilename.remove(filename)

            downloadProcess?.stop()
            downloadThread?.interrupt()
        }
        Log.i(
            "mainLogs",
            "UpdateFilesService: downloadFile()2: download_configs=$download_configs, isDefaultCfgsLoaded=$isDefaultCfgsLoaded"
        )
        lastActionTime = System.currentTimeMillis()

        // Same value as the companion's directory; shadows it inside this method.
        val directory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .toString() + File.separator

        // An older apk with the same name is removed first, so DownloadManager does not save the
        // new one under a changed name.
        if (apk) {
            val apkFile = File(directory, filename)
            if (apkFile.exists()) {
                apkFile.delete()
            }
        }

        // A fresh DownloadProcess always starts with downloading = true, so stopping the old one
        // does not affect it.
        downloadProcess = DownloadProcess()
        downloadProcess!!.setApk(apk)
        downloadProcess!!.setDownloadType(downloadType)
        downloadProcess!!.setUrlDownload(urlDownload)
        downloadProcess!!.setFileName(filename)
        downloadProcess!!.setSampFiles(sampFiles)
        downloadThread = Thread(downloadProcess)
        downloadThread!!.start()
    }

    /**
     * Shows an indeterminate progress notification and puts the service in the foreground;
     * configs-only runs stay in the background.
     */
    fun startForegroundNotification(title: String) {
        if (!download_configs) {
            val notification = NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.logo)
                .setProgress(0, 0, true)
                .build()
            // Id 1 is reused, so each call replaces the same notification; onPreExecute and
            // onPostExecute switch its title this way.
            startForeground(1, notification)
        }
    }

    /**
     * Sets up shared preferences, resets both busy flags, goes foreground when the stored
     * download_configs flag is off, and starts the inactivity timer.
     */
    override fun onCreate() {
        super.onCreate()

        sharedPref = SharedPref.getInstance(this)

        lastActionTime = System.currentTimeMillis()

        inProgress = false

        // A new instance assumes no run is active, clearing a flag that a killed earlier instance
        // may have left true.
        sharedPref!!.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false)

        if (!sharedPref!!.loadBoolean("download_configs")) {
            createNotificationChannel()
            startForegroundNotification("Загрузка файлов ...")
        }

        // Keeps reporting progress while unpacking and stops the service after a period of inactivity
        val timer = object : CountDownTimer(259200000, 1000) {
            // Runs once a second on the main thread. While unzipping, nothing else refreshes
            // lastActionTime, so this keeps the service alive and resends the unpack state to both
            // screens.
            override fun onTick(millisUntilFinished: Long) {
                if (unzipping) {
                    lastActionTime = System.currentTimeMillis()

                    sharedPref?.saveBoolean(SharedPref.SERVICE_IN_PROGRESS, true)

                    //sending broadcast
                    val localIntent = Intent("ru.eldario.onlinerplauncher.update.ui.install_fragment")
                    localIntent.putExtra("P7ZipCommandonPreExecute", true)
                    LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(localIntent)

                    //sending broadcast
                    val ourIntent = Intent("ru.eldario.onlinerplauncher.update.ui.main_activity")
                    ourIntent.putExtra("inProgress", true)
                    ourIntent.putExtra("P7ZipCommandonPreExecute", true)
                    LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(ourIntent)
                } else if (System.currentTimeMillis() - lastActionTime > 100000) {
                    stopService()
                    this.cancel()
                }
            }

            override fun onFinish() {
            }

        }

        timer.start()
    }

    /**
     * Parameters do not come from this intent; START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        sharedPref = SharedPref.getInstance(this)

        lastActionTime = System.currentTimeMillis()
        return Service.START_NOT_STICKY
    }

    /**
     * Unpacks a downloaded archive from Downloads into external storage + DIRECTORY_PATH; the
     * downloadType passed on decides in onPostExecute what comes next.
     */
    fun unzip(downloadType: Int, downloadedFilename: String) {
        lastActionTime = System.currentTimeMillis()
        p7ZipCommand =
            P7ZipCommand(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    .toString() + File.separator + downloadedFilename,
                Environment.getExternalStorageDirectory().toString() + separator + DIRECTORY_PATH,
                downloadType
            )
        p7ZipCommand?.execute()
    }

    /**
     * Checks that target resolves inside baseDir after canonicalisation. Example: base
     * "/s/Download" and target "/s/Download/../x" resolve to "/s/x", giving false;
     * "/s/Download2/x" also gives false because the base is matched with a trailing separator.
     * Target equal to the base, or an IO error, gives false.
     */
    private fun isInsideDir(baseDir: String, target: File): Boolean {
        return try {
            val basePath = File(baseDir).canonicalPath
            target.canonicalPath.startsWith(basePath + File.separator)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Copies inputPath+fileName to outputPath+fileName and then deletes the source; both paths
     * must end with a separator, since names are joined by plain concatenation. Errors are logged
     * and the source is then kept.
     */
    private fun moveFile(inputPath: String, outputPath: String, fileName: String) {
        try {

            //create output directory if it doesn't exist
            val dir = File(outputPath)
            if (!dir.exists()) {
                dir.mkdirs()
            }


            // A missing source throws FileNotFoundException here, before the output file is
            // created.
            val inputStream: InputStream = FileInputStream(inputPath + fileName)
            val out: OutputStream = FileOutputStream(outputPath + fileName)

            val buffer = ByteArray(1024)
            var read: Int
            // Copies in 1024-byte chunks, writing only the bytes actually read, so the last
            // partial chunk is exact.
            while (inputStream.read(buffer).also { read = it } != -1) {
                out.write(buffer, 0, read)
            }
            inputStream.close()
            out.flush()
            out.close()

            // delete the original file
            File(inputPath + fileName).delete()

        } catch (fnfe1: FileNotFoundException) {
            Log.e("mainLogs", "fnfe1$fnfe1")
        } catch (e: Exception) {
            Log.e("mainLogs", e.message!!)
        }
    }

    /**
     * Every bind gets the same binder, so all clients reach this one instance.
     */
    override fun onBind(intent: Intent): IBinder {
        return mBinder
    }

    /**
     * One download job, configured through its setters before the thread starts. run picks a
     * branch: type 4 walks the stored default configs, type 7 walks sampFiles, anything else
     * fetches a single file. Each file is enqueued in DownloadManager and polled until it
     * succeeds, fails or disappears.
     */
    inner class DownloadProcess : Runnable {
        /**
         * Loop condition for polling; reset to true before each list entry and cleared by success,
         * failure or stop() from another thread.
         */
        var downloading = true
        private var apk = false
        internal var downloadType = 0
        private var urlDownload: String? = null
        private var filename: String = ""
        private var sampFiles: ArrayList<SampFile>? = null

        fun setFileName(fileName: String) {
            filename = fileName
        }

        fun setUrlDownload(urlDownload: String?) {
            this.urlDownload = urlDownload
        }

        fun setApk(apk: Boolean) {
            this.apk = apk
        }

        fun setDownloadType(downloadType: Int) {
            this.downloadType = downloadType
        }

        fun setSampFiles(sampFiles: ArrayList<SampFile>?) {
            this.sampFiles = sampFiles
        }

        /**
         * Without WRITE_EXTERNAL_STORAGE nothing is downloaded and no status is sent.
         */
        override fun run() {
            if (EasyPermissions.hasPermissions(this@UpdateFilesService, WRITE_EXTERNAL_STORAGE)) {
                lastActionTime = System.currentTimeMillis()

                Log.i("mainLogs", "UpdateFilesService: DownloadProcess:,downloadingFilename=$downloadingFilename, filename=$filename, downloadType=$downloadType, apk=$apk, apkDownloading=$apkDownloading")
                // The configs list runs only if its starting filename is not already being
                // processed.
                if (downloadType == 4 && !downloadingFilename.contains(filename)) {
                    downloadingFilename.add(filename)
                    // Kept because filename is overwritten for each entry; this original name is
                    // what was added to downloadingFilename and must be removed after the loop.
                    val cfgsFilename = filename
                    val gson = Gson()
                    // Expects CACHE_DEFAULT_CFGS to hold JSON for DefaultCfgs; the !! below
                    // requires it to parse to a non-null object.
                    val defaultCfgs = gson.fromJson(
                        SharedPref.getInstance(this@UpdateFilesService).loadString(SharedPref.CACHE_DEFAULT_CFGS),
                        DefaultCfgs::class.java
                    )
                    Log.i("mainLogs", "UpdateFilesService: DownloadProcess()2: defaultCfgs=$defaultCfgs")

                    for (defaultCfg in defaultCfgs!!.defaultCfgs) {
                        downloading = true

                        urlDownload = "${defaultCfg.url}"
                        // The file name is the last URL path segment. Example: "a/b/c.cfg" gives
                        // "c.cfg"; a URL ending in "/" gives an empty name.
                        filename =
                            defaultCfg.url!!.split("/").get(defaultCfg.url.split("/").size - 1)

                        val cfgBase = Environment.getExternalStorageDirectory().toString() + separator + DIRECTORY_PATH
                        // Entries whose name or target path would resolve outside Downloads or the
                        // game base folder are skipped entirely, before anything is deleted or
                        // enqueued.
                        if (!isInsideDir(directory, File(directory + filename)) ||
                            !isInsideDir(cfgBase, File(cfgBase + defaultCfg.path + filename))
                        ) {
                            continue
                        }

                        // Any leftover file of the same name is removed so DownloadManager writes
                        // exactly to Downloads/filename, which the move below relies on.
                        try {
                            if (EasyPermissions.hasPermissions(
                                    this@UpdateFilesService,
                                    WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                val file = File(directory + filename)
                                if (file.exists()) {
                                    file.deleteRecursively()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }

                        // The MIME type comes from the URL's extension and may be null when the
                        // extension is unknown. No downloads on roaming; the system notification
                        // stays visible after completion.
                        val request = DownloadManager.Request(Uri.parse(urlDownload))
                        val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
                        val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(
                                urlDownload
                            )
                        )
                        request.setMimeType(mimeString)
                        request.setAllowedOverRoaming(false)

                        request.setDescription(filename)
                        request.setTitle(filename)

                        request.allowScanningByMediaScanner()
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                        request.setDestinationInExternalPublicDir(
                            DIRECTORY_DOWNLOADS,
                            filename
                        )

                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        // Returns the id the polling query filters on; the row for that id is the
                        // only one the cursor can contain.
                        val downloadId = manager.enqueue(request)

                        // Polls the DownloadManager row until success, failure, stop() or removal,
                        // refreshing lastActionTime so the idle timer does not fire during a long
                        // download.
                        while (downloading) {
                            lastActionTime = System.currentTimeMillis()
                            try {
                                val q = DownloadManager.Query()
                                q.setFilterById(downloadId)
                                val cursor = manager.query(q)!!
                                if (!cursor.moveToFirst()) {
                                    // No row: the download was removed, e.g. cancelled from its notification
                                    cursor.close()
                                    break
                                }
                                val bytes_downloaded = cursor.getInt(
                                    cursor.getColumnIndex(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                    )
                                )
                                val bytes_total =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                // Success ends the loop after this pass, but the rest of the pass
                                // still runs so the file is moved below.
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false
                                }
                                // The multiply is done in Long so large files do not overflow Int:
                                // 30,000,000 bytes * 100 would exceed Int's range, while as Long
                                // it divides cleanly. Example: 512 of 2048 bytes gives 25. An
                                // exception here, for example a zero total, is swallowed by the
                                // catch and the row is polled again.
                                val dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                                // Repositions on the same single row, so this is true whenever the
                                // earlier check passed.
                                if (cursor.moveToFirst()) {
                                    val status =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))

                                    updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)

                                    // A failed entry ends only its own loop; the for loop goes on
                                    // to the next config.
                                    if (DownloadManager.STATUS_FAILED == status) {
                                        downloading = false
                                        break
                                    } else if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                        val oldLocation =
                                            Environment.getExternalStoragePublicDirectory(
                                                Environment.DIRECTORY_DOWNLOADS
                                            )
                                                .toString() + separator + filename
                                        // Destination is the game base folder plus the entry's own
                                        // path and the file name; renameTo moves it out of
                                        // Downloads without copying.
                                        val newLocation =
                                            Environment.getExternalStorageDirectory()
                                                .toString() + separator + DIRECTORY_PATH + defaultCfg.path + filename
                                        val oldFile = File(oldLocation)

                                        val newFile = File(newLocation)
                                        oldFile.renameTo(newFile)
                                    }
                                }
                                cursor.close()
                            } catch (e: Exception) {
                            }
                        }
                    }
                    // Frees the original name so a later type 4 request for it is accepted again.
                    downloadingFilename.remove(cfgsFilename)
                    // Success is reported for the whole list even if single entries failed or were
                    // skipped; filename and urlDownload now hold the last entry's values, or the
                    // original ones when the list was empty.
                    statusMessage(DownloadManager.STATUS_SUCCESSFUL, apk, downloadType, filename, urlDownload!!)
                    stopService()
                } else if (downloadType == 7 && !downloadingFilename.contains(filename)) {
                    downloadingFilename.add(filename)

                    // A RUNNING status first lets the UI show the list as started before any file
                    // finishes.
                    statusMessage(DownloadManager.STATUS_RUNNING, apk, downloadType, filename, urlDownload!!)
                    for (sampFile in sampFiles!!) {
                        downloading = true

                        urlDownload = sampFile.url
                        // The entry's own name and URL replace the process's values for the rest
                        // of this pass.
                        filename = sampFile.name

                        val sampBase = Environment.getExternalStorageDirectory().toString() + separator + DIRECTORY_PATH
                        // The entry's directory is its path with the file name removed; example:
                        // path "files/data/x.txt", name "x.txt" gives "files/data/", then
                        // "files/data/x.txt" is checked against the base.
                        if (!isInsideDir(directory, File(directory + filename)) ||
                            !isInsideDir(sampBase, File(sampBase + sampFile.path.replace(filename, "") + filename))
                        ) {
                            continue
                        }

                        try {
                            if (EasyPermissions.hasPermissions(
                                    this@UpdateFilesService,
                                    WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                val file = File(directory + filename)
                                if (file.exists()) {
                                    file.deleteRecursively()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }

                        val request = DownloadManager.Request(Uri.parse(urlDownload))
                        val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
                        val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(
                                urlDownload
                            )
                        )
                        request.setMimeType(mimeString)
                        request.setAllowedOverRoaming(false)

                        request.setDescription(filename)
                        request.setTitle(filename)

                        request.allowScanningByMediaScanner()
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                        request.setDestinationInExternalPublicDir(
                            DIRECTORY_DOWNLOADS,
                            filename
                        )

                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        val downloadId = manager.enqueue(request)
                        var bytes_total: Int
                        var bytes_downloaded: Int
                        var status: Int
                        var cursor: Cursor
                        var dl_progress: Int
                        while (downloading) {
                            lastActionTime = System.currentTimeMillis()
                            try {
                                val q = DownloadManager.Query()
                                q.setFilterById(downloadId)
                                cursor = manager.query(q)!!
                                if (!cursor.moveToFirst()) {
                                    // No row: the download was removed, e.g. cancelled from its notification
                                    cursor.close()
                                    break
                                }
                                bytes_downloaded =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))

                                bytes_total =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false
                                }
                                dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                                if (cursor.moveToFirst()) {
                                    status =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)

                                    if (DownloadManager.STATUS_FAILED == status) {
                                        downloading = false
                                        break
                                    } else if (DownloadManager.STATUS_SUCCESSFUL == status) {
                                        // Creates the destination folder first because moveFile
                                        // writes straight into outputPath.
                                        val output =
                                            File(
                                                Environment.getExternalStorageDirectory()
                                                    .toString() + separator + DIRECTORY_PATH + sampFile.path.replace(
                                                    filename,
                                                    ""
                                                )
                                            )
                                        if (!output.exists()) {
                                            output.mkdirs()
                                        }

                                        val inputPath =
                                            Environment.getExternalStoragePublicDirectory(
                                                DIRECTORY_DOWNLOADS
                                            ).toString() + separator
                                        val outputPath =
                                            Environment.getExternalStorageDirectory()
                                                .toString() + separator + DIRECTORY_PATH + sampFile.path.replace(
                                                filename,
                                                ""
                                            )
                                        // The copy goes through moveFile rather than renameTo, so
                                        // it also works between folders where a rename fails, and
                                        // the Downloads copy is deleted afterwards.
                                        moveFile(inputPath, outputPath, filename)

                                        Log.i("mainLogs","UFS: DownloadProcess:run: from="+inputPath+", to="+outputPath+", downloadType="+downloadType+", sampObb="+output.exists())
                                    }
                                }
                                cursor.close()
                            } catch (e: Exception) {

                            }
                        }
                    }

                    // Reported once after the whole list, with the last entry's filename;
                    // statusMessage then stops the service for type 7 when no receiver is
                    // listening.
                    statusMessage(DownloadManager.STATUS_SUCCESSFUL, apk, downloadType, filename, urlDownload!!)
                    stopService()
                } else {
                    Log.i("mainLogs", "UpdateFilesService: DownloadProcess:,downloadingFilename=$downloadingFilename, filename=$filename, downloadType=$downloadType, apk=$apk, apkDownloading=$apkDownloading")
                    // Single apk download: only when no other apk is in flight and this name is
                    // not already taken.
                    if (apk && !apkDownloading && !downloadingFilename.contains(filename)) {
                        downloadingFilename.add(filename)
                        // Stays true after this download ends; only stop(), through a retry,
                        // clears it, so a later apk download needs retry = true.
                        apkDownloading = true;
                        try {
                            Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files, WRITE_EXTERNAL_StORAGE="+EasyPermissions.hasPermissions(this@UpdateFilesService, WRITE_EXTERNAL_STORAGE))
                            if (EasyPermissions.hasPermissions(this@UpdateFilesService, WRITE_EXTERNAL_STORAGE)) {
                                val file = File(directory + filename)
                                Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: exists=" + file.exists()+", isDirectory="+file.isDirectory)
                                if (file.exists()) {
                                    val deleted = file.deleteRecursively()
                                    Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: deleted=" + deleted)
                                }
                            }
                        } catch (e: java.lang.Exception) {
                            Log.i("mainLogs","MA: DownloadProcess:" + directory + ", check and delete unnecessary files: ERROR="+e)
                        }

                        val request = DownloadManager.Request(Uri.parse(urlDownload))
                        val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
                        val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(
                                urlDownload
                            )
                        )
                        request.setMimeType(mimeString)
                        request.setAllowedOverRoaming(false)

                        request.setDescription(filename)
                        request.setTitle(filename)

                        request.allowScanningByMediaScanner()
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                        request.setDestinationInExternalPublicDir(
                            DIRECTORY_DOWNLOADS, filename
                        )

                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        // Unlike the list branches, each poll below also calls statusMessage, so a
                        // success here reaches the chaining logic directly.
                        val downloadId = manager.enqueue(request)

                        var bytes_total: Int
                        var bytes_downloaded: Int
                        var status: Int
                        var cursor: Cursor
                        var dl_progress: Int
                        var moveToFirst: Boolean
                        // lastActionTime is refreshed here through updateDownloadProgress and
                        // statusMessage rather than directly.
                        while (downloading) {
                            try {
                                val q = DownloadManager.Query()
                                q.setFilterById(downloadId)
                                cursor = manager.query(q)!!
                                if (!cursor.moveToFirst()) {
                                    // No row: the download was removed, e.g. cancelled from its notification
                                    cursor.close()
                                    // A vanished download is reported as failed so the UI can
                                    // offer a retry; statusMessage does not chain on failure.
                                    statusMessage(DownloadManager.STATUS_FAILED, apk, downloadType, filename, urlDownload!!)
                                    break
                                }
                                bytes_downloaded = cursor.getInt(
                                    cursor.getColumnIndex(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                    )
                                )
                                bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false
                                }
                                dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                                moveToFirst = cursor.moveToFirst()
                                if (moveToFirst) {
                                    status =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                    // Called on every poll with the current status; the success
                                    // call is the one that may start unzip or finish the run.
                                    statusMessage(status, apk, downloadType, filename, urlDownload!!)
                                    if (status == DownloadManager.STATUS_FAILED) downloading = false
                                }
                                cursor.close()
                            } catch (e: Exception) {
                            }
                        }
                    } else if (!apk && !downloadingFilename.contains(filename)) {
                        downloadingFilename.add(filename)
                        try {
                            if (EasyPermissions.hasPermissions(
                                    this@UpdateFilesService,
                                    WRITE_EXTERNAL_STORAGE
                                )
                            ) {
                                val file = File(directory + filename)
                                if (file.exists()) {
                                    file.deleteRecursively()
                                }
                            }
                        } catch (e: java.lang.Exception) {
                        }

                        val request = DownloadManager.Request(Uri.parse(urlDownload))
                        val mimeTypeMap: MimeTypeMap = MimeTypeMap.getSingleton()
                        val mimeString = mimeTypeMap.getMimeTypeFromExtension(
                            MimeTypeMap.getFileExtensionFromUrl(
                                urlDownload
                            )
                        )
                        request.setMimeType(mimeString)
                        request.setAllowedOverRoaming(false)

                        request.setDescription(filename)
                        request.setTitle(filename)

                        request.allowScanningByMediaScanner()
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)

                        request.setDestinationInExternalPublicDir(
                            DIRECTORY_DOWNLOADS,
                            filename
                        )

                        val manager =
                            getSystemService(DOWNLOAD_SERVICE) as DownloadManager
                        val downloadId = manager.enqueue(request)

                        var bytes_total: Int
                        var bytes_downloaded: Int
                        var status: Int
                        var cursor: Cursor
                        var dl_progress: Int
                        var moveToFirst: Boolean
                        while (downloading) {
                            try {
                                val q = DownloadManager.Query()
                                q.setFilterById(downloadId)
                                cursor = manager.query(q)!!
                                if (!cursor.moveToFirst()) {
                                    // No row: the download was removed, e.g. cancelled from its notification
                                    cursor.close()
                                    // Same failure report as the apk branch when the download row
                                    // is gone.
                                    statusMessage(DownloadManager.STATUS_FAILED, apk, downloadType, filename, urlDownload!!)
                                    break
                                }
                                bytes_downloaded = cursor.getInt(
                                    cursor.getColumnIndex(
                                        DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR
                                    )
                                )
                                bytes_total =
                                    cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                                    downloading = false
                                }
                                dl_progress = ((bytes_downloaded * 100L) / bytes_total).toInt()
                                moveToFirst = cursor.moveToFirst()
                                if (moveToFirst) {
                                    status =
                                        cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                                    updateDownloadProgress(bytes_total, bytes_downloaded, dl_progress)
                                    // On success with no receiver, statusMessage unpacks this file
                                    // (or handles type 4/7), since apk is false here.
                                    statusMessage(status, apk, downloadType, filename, urlDownload!!)
                                    if (status == DownloadManager.STATUS_FAILED) downloading = false
                                }
                                cursor.close()
                            } catch (e: Exception) {
                                Log.i("mainLogs", "DownloadProcess: run: ERROR - $e")
                            }
                        }
                    }
                }
            }
        }

        /**
         * Called from another thread on retry; the loop notices on its next check and the apk slot
         * becomes free.
         */
        fun stop() {
            downloading = false
            apkDownloading = false
        }
    }

    /**
     * Unpacks _7zipFile into _location on a background thread. onPreExecute and onPostExecute run
     * on the main thread and set the unzipping flag the timer reads; the downloadType decides what
     * follows the unpack.
     */
    inner class P7ZipCommand(
        private val _7zipFile: String,
        private val _location: String,
        private val downloadType: Int,
    ) :
        AsyncTask<String, String, String>() {
        /**
         * Switches the notification title and sets unzipping, which keeps the timer refreshing
         * lastActionTime for the whole unpack.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            unzipping = true;

            lastActionTime = System.currentTimeMillis()

            startForegroundNotification(getString(R.string.unpack_cache_title))
        }

        /**
         * The command line comes from InstallFragment.getExtractCmd; the returned result code is
         * converted to text and otherwise unused.
         */
        override fun doInBackground(vararg strings: String): String {
            return P7ZipApi.executeCommand(InstallFragment.getExtractCmd(_7zipFile, _location)).toString()
        }

        /**
         * Runs whatever the exit code was: clears unzipping, restores the download notification
         * and deletes the archive.
         */
        override fun onPostExecute(message: String) {
            super.onPostExecute(message)
            unzipping = false;

            lastActionTime = System.currentTimeMillis()

            startForegroundNotification("Загрузка файлов ...")

            // The archive is deleted after every unpack, so processAll downloads the cache again
            // on the next run.
            val zipFile = File(_7zipFile)
            if (zipFile.exists()) {
                zipFile.delete()
            }

            //sending broadcast
            val localIntent = Intent("ru.eldario.onlinerplauncher.update.ui.install_fragment")
            localIntent.putExtra("P7ZipCommandononPostExecute", true)
            LocalBroadcastManager.getInstance(this@UpdateFilesService).sendBroadcast(localIntent)

            // Type 1 (cache) continues with the main apk download as type 3; type 61 finishes the
            // run; other types stop here and the service ends through the idle timer or the UI.
            if (downloadType == 1) {
                downloadFile(url, filename, true, 3)
            } else if (downloadType == 61) {
                startFinishActivity()
            }
        }
    }

    /**
     * Holds the last started unpack task; unzip and processAll replace it each time.
     */
    private var p7ZipCommand: P7ZipCommand? = null

    /**
     * Written by P7ZipCommand on the main thread and read by the timer on the main thread.
     */
    var unzipping = false

    var timer: CountDownTimer? = null

    /**
     * Channels exist only on API 26 and later; on older versions the builder's channel id is
     * ignored, so nothing is created there.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val serviceChannel = NotificationChannel(
                CHANNEL_ID,
                "Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(serviceChannel)
        }
    }
}
