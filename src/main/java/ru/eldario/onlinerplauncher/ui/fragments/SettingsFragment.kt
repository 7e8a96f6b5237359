/*
 * Runs the launcher's settings screen: a tab pager holding a client page and a graphics page, plus
 * the actions the client page calls back into through ClientFragment.IClientFragment, which are
 * reinstalling the game, resetting graphics settings and checking for updates. Storage permission
 * is requested when the view is created, and only that grant loads both pages' ini settings. A
 * reinstall goes through the system uninstall screen. Its result reaches onActivityResult, which
 * removes the downloaded apk and cache archive and restarts the launcher. Permission results pass
 * from onRequestPermissionsResult through EasyPermissions to the granted and denied callbacks,
 * keyed by request code.
 */
package ru.eldario.onlinerplauncher.ui.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast

import androidx.viewpager.widget.ViewPager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_settings.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import java.io.File

import pub.devrel.easypermissions.EasyPermissions

import ru.eldario.onlinerplauncher.Api
import ru.eldario.onlinerplauncher.MainActivity
import ru.eldario.onlinerplauncher.R
import ru.eldario.onlinerplauncher.SharedPref
import ru.eldario.onlinerplauncher.models.GetUpdate
import ru.eldario.onlinerplauncher.ui.HomeActivity
import ru.eldario.onlinerplauncher.ui.InstallFragment
import ru.eldario.onlinerplauncher.ui.adapter.MainViewPager2Adapter
import ru.eldario.onlinerplauncher.ui.service.UpdateFilesService

class SettingsFragment : BaseFragment(), ClientFragment.IClientFragment, EasyPermissions.PermissionCallbacks {
    /**
     * Passed to EasyPermissions for REQUEST_DELETE_PACKAGES. It must differ from WRITE_REQUEST_CODE
     * and from UNINSTALL_DEL_REQUEST_CODE so the callbacks can tell the requests apart.
     */
    val UNINSTALL_PERM_REQUEST_CODE = 1001
    /**
     * Request code for the uninstall screen. onActivityResult checks only this code and ignores
     * the result code, so deleteApkAndCacheFiles also runs when the user cancels. In that case it
     * sees the game still installed and does nothing.
     */
    val UNINSTALL_DEL_REQUEST_CODE = 1002

    /**
     * Holds the update-check subscription. It is cleared in onDestroyView, so a reply that arrives
     * after the view is gone reaches neither handler.
     */
    val disposable = CompositeDisposable()

    /**
     * Lazy, so each page is created once and the same instance is given to the adapter and used by
     * the callbacks below. The client page receives this fragment as its callback target.
     */
    val clientFragment: ClientFragment by lazy { ClientFragment.newInstance(this, 1) }
    val graphicFragment: GraphicFragment by lazy { GraphicFragment.newInstance() }

    private lateinit var mViewPagerAdapter: MainViewPager2Adapter


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupWithViewPager tracks the pager's adapter, so the tabs are filled once the adapter
        // is set further down.
        tabs.setupWithViewPager(vpMain)

        mViewPagerAdapter = MainViewPager2Adapter(childFragmentManager)
        // The titles follow the fragment order: position 0 is the client page and position 1 is
        // graphics. onPageSelected relies on position 0 being the client page.
        mViewPagerAdapter.addFragment(
            arrayListOf(clientFragment, graphicFragment),
            arrayListOf("Клиент", "Графика")
        )

        //Настройки игры не будут работать, пока не получим соответствующее разрешение
        if (!EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // When the permission is already held, no request is made and no grant callback
            // follows, so this fragment does not call initIniFile in that case.
            EasyPermissions.requestPermissions(
                this,
                getString(R.string.error_rg),
                InstallFragment.WRITE_REQUEST_CODE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        vpMain.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                Log.i("mainLogs", "onPageSelected($position)")
                // Leaving for any page other than the client page at position 0 hides the client
                // page's keyboard.
                if (position != 0) {
                    //Скрываем клавиатуру при переходе на вкладку графики
                    GlobalScope.launch(Dispatchers.IO) {
                        clientFragment.hideKeyboard()
                    }
                }
            }
        })

        vpMain.adapter = mViewPagerAdapter

        // The first child of the TabLayout is checked to be a LinearLayout before dividers are
        // drawn between its tabs. The divider drawable is 2 by 1 pixels, with 10 pixels of
        // padding.
        val tabStrip = tabs.getChildAt(0)
        if (tabStrip is LinearLayout) {
            tabStrip.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            val drawable: GradientDrawable = GradientDrawable()
            drawable.setColor(resources.getColor(R.color.separator))
            drawable.setSize(2, 1)
            tabStrip.dividerPadding = 10
            tabStrip.dividerDrawable = drawable
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        disposable.clear()
    }

    /**
     * On Android 8.0 (API 26) and later, REQUEST_DELETE_PACKAGES must be held first. If it is
     * missing, it is requested, and a grant under UNINSTALL_PERM_REQUEST_CODE calls this method
     * again. The inner if/else is one statement, so the final else pairs with the SDK check. It
     * uses activity!!, so a detached fragment throws here.
     */
    override fun reInstallGame() {
        Log.i("mainLogs", "SF: reInstallGame" + "б " + "rockStarDir=${UpdateFilesService.rockStarDir}")
        //Проверяем версию Андроида Oreo+?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            if (EasyPermissions.hasPermissions(activity, Manifest.permission.REQUEST_DELETE_PACKAGES))
                activity!!.startActivityForResult(Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
                    data = Uri.parse("package:com.rockstargames.samp")
                }, UNINSTALL_DEL_REQUEST_CODE)
            else
                EasyPermissions.requestPermissions(
                    this,
                    getString(R.string.error_remove_apk),
                    UNINSTALL_PERM_REQUEST_CODE,
                    Manifest.permission.REQUEST_DELETE_PACKAGES
                )

        else
            activity!!.startActivityForResult(Intent(Intent.ACTION_UNINSTALL_PACKAGE).apply {
                data = Uri.parse("package:com.rockstargames.samp")
            }, UNINSTALL_DEL_REQUEST_CODE)
    }

    override fun resetSettings() {
        Log.i("mainLogs", "SF: resetSettings")
        // Only the graphics page is reset; client settings are left unchanged.
        graphicFragment.resetSettings()
    }

    //Проверка обновлений лаунчера и клиента
    override fun checkForUpdates() {
        // The update URL comes from SharedPref. The installed game's PackageInfo is read only when
        // HomeActivity reports the game as installed; otherwise pInfo is null and the client
        // counts as up to date. isFull is only logged.
        Log.i("mainLogs", "SF: checkForUpdates(): version=1.0.9")
        val sharedPref = SharedPref.getInstance(activity!!)
        val isFull =
            SharedPref.getInstance(activity!!).loadBoolean("is_full")
        val pm = activity!!.packageManager
        val pInfo: PackageInfo? = if (HomeActivity.appInstalledOrNot(activity!!))
            pm.getPackageInfo("com.rockstargames.samp", 0)
        else
            null

        disposable.add(
            Api.getInstance().getUpdates(sharedPref.loadString(SharedPref.URL_UPDATE))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    Log.i("mainLogs", "SF: getLauncherUpdates(): SUCCESS - $it, isFull=$isFull")
                    // The launcher counts as current when the reply has no launcher entry or its
                    // versionCode is at most 24. For example, 24 gives true and 25 gives false.
                    val launcherUpToDate: Boolean = if (it?.launcher != null)
                        if (it.launcher?.versionCode!! <= 24)
                            true
                        else if (it.launcher?.versionCode!! > 24)
                            false
                        else
                            false
                    else
                        true

                    // The client is compared against the installed versionCode. A reply of 310
                    // against an installed 309 gives false and opens the update screen. If either
                    // value is missing, the client counts as current.
                    val clientUpToDate: Boolean = if (it.client?.versionCode != null && pInfo?.versionCode != null)
                        if (it.client?.versionCode!! <= pInfo.versionCode)
                            true
                        else if (it.client?.versionCode!! > pInfo.versionCode)
                            false
                        else
                            false
                    else
                        true

                    // The dialog shows only if both checks pass; otherwise the whole reply goes to
                    // UpdateFragment through HomeActivity. The cast assumes the host is a
                    // HomeActivity.
                    if (launcherUpToDate && clientUpToDate) {
                        if (activity != null) {
                            MaterialDialog.Builder(activity!!)
                                .content("У вас установлена последняя версия лаунчера и игры.")
                                .cancelable(false)
                                .positiveText("OK")
                                .onPositive { dialog, _ -> }
                                .show()
                        }
                    } else
                        (activity as HomeActivity).showUpdateFragment(
                            UpdateFragment.newInstance(it),
                            "UpdateFragment"
                        )
                    // Runs after either branch, but only on success.
                    clientFragment.showCheckForUpdated()
                }, {
                    // On failure, the dialog is shown only while the fragment is still attached.
                    Log.i("mainLogs", "SF: checkForUpdates(): ERROR - $it")
                    if (activity != null)
                        MaterialDialog.Builder(activity!!)
                            .content("Ошибка попробуйте позднее.")
                            .cancelable(false)
                            .positiveText("OK")
                            .onPositive { dialog, _ -> }
                            .show()
                })
        )
    }

    /**
     * Works depth-first: children are deleted before their directory, because File.delete fails on
     * a non-empty directory. Each nested call logs its own START/END pair.
     */
    fun deleteRecursive(fileName: String) {
        Log.d("mainLogs", "SF: deleteRecursive: START")
        val fileOrDirectory = File(fileName)
        if (fileOrDirectory.isDirectory)
            for (child in fileOrDirectory.listFiles())
                deleteRecursive(child.absolutePath)
        fileOrDirectory.delete()
        Log.d("mainLogs", "SF: deleteRecursive: END")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.d("mainLogs", "SF: onActivityResult: requestCode=$requestCode, resultCode=$resultCode")
        //Удаляем apk - файл и кэш при обновлении игры
        if (requestCode == UNINSTALL_DEL_REQUEST_CODE)
            deleteApkAndCacheFiles()

    }

    /**
     * Acts only while attached, when the game is no longer installed (so the uninstall went
     * through) and write permission is held. File names come from the update reply cached as JSON
     * in SharedPref. They are resolved in the public Downloads directory.
     */
    private fun deleteApkAndCacheFiles() {
        if (activity != null) {
            val hasWriteExternalStorage =
                EasyPermissions.hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            val appInstalledOrNot = HomeActivity.appInstalledOrNot(activity!!)
            Log.d(
                "mainLogs",
                "SF: deleteApkAndCacheFiles: appInstalledOrNot=$appInstalledOrNot, hasWriteExternalStorage=$hasWriteExternalStorage"
            )
            if (!appInstalledOrNot && hasWriteExternalStorage) {
                val filepath =
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        .toString() + File.separator
                val sharedPref = SharedPref.getInstance(activity!!)
                val model =
                    Gson().fromJson(
                        sharedPref.loadString(SharedPref.CACHE_CLIENT_UPDATE),
                        GetUpdate::class.java
                    )

                // Before any update answer was cached no file name is known, so nothing is deleted.
                val apkFile = model?.client?.name?.let { File(filepath, it) }
                val cacheFile = model?.files?.archive?.name?.let { File(filepath, it) }

                Log.d(
                    "mainLogs",
                    "SF: deleteApkAndCacheFiles: apkFile=${apkFile?.exists()}, cacheFile=${cacheFile?.exists()}"
                )
                // A missing file counts as deleted, so only a failed delete of an existing file
                // blocks the restart. For example, if the apk is absent and the cache is deleted
                // successfully, both values are true and the launcher restarts.
                val isDeleteApk: Boolean =
                    if (apkFile?.exists() == true)
                        apkFile.delete()
                    else
                        true

                val isDeleteCache: Boolean =
                    if (cacheFile?.exists() == true)
                        cacheFile.delete()
                    else
                        true

                Log.d(
                    "mainLogs",
                    "SF: deleteApkAndCacheFiles: apkDeleted=$isDeleteApk, cacheDeleted=$isDeleteCache"
                )

                //Apk файл и файл кэша  удалены - перезапускаем лаунчер
                if (isDeleteApk && isDeleteCache) {
                    // Starts MainActivity first, then finishes the host activity, so the launcher
                    // restarts from its entry screen.
                    startActivity(Intent(activity, MainActivity::class.java))
                    activity!!.finish()
                }
            }
        }
    }

    /**
     * Every denial, whatever its request code, only shows a toast. After a storage denial, the ini
     * settings are never initialized by this fragment.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "CF: onPermissionsDenied: requestCode=$requestCode, perms=$perms")
        Toast.makeText(activity, getString(R.string.error_permission_title), Toast.LENGTH_SHORT).show()
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        Log.i("mainLogs", "CF: onPermissionsGranted: requestCode=$requestCode, perms=$perms")
        // WRITE_REQUEST_CODE is the storage request made in onViewCreated. Client and graphics
        // settings are set up only after that grant.
        if (requestCode == InstallFragment.WRITE_REQUEST_CODE) {
            //Инициализация настроек клиента
            clientFragment.initIniFile()
            graphicFragment.initIniFile()
        } else if (requestCode == UNINSTALL_PERM_REQUEST_CODE)
            // Calls reInstallGame again. It now finds the permission held and opens the uninstall
            // screen.
            reInstallGame()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result is what makes EasyPermissions call onPermissionsGranted or
        // onPermissionsDenied on this fragment.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    companion object {
        @JvmStatic
        fun newInstance(): SettingsFragment {
            return SettingsFragment().apply {
                arguments = Bundle(1).apply {
                    putLong("ORDER_ID", System.currentTimeMillis())
                }
            }
        }
    }
}
