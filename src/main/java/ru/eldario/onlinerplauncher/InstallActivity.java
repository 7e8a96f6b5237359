/*
 * Installs a game client in stages: it checks storage and write permission, then looks at whether
 * the cache archive and the game data folder already exist to choose between downloading the
 * archive, unpacking it, or going straight to the APK. Downloads go through the system
 * DownloadManager on a background thread (DownloadProcess) that polls progress and posts UI
 * updates. When a download completes, statusMessage starts 7-Zip extraction (P7ZipCommand) for the
 * archive or opens FinishActivity for the APK, and a successful extraction starts the APK
 * download. The static is_operation flag covers the whole chain and blocks the back button. Update
 * mode swaps in the extras archive and deletes loader files before reusing the same chain.
 */
package ru.eldario.onlinerplauncher;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.hzy.libp7zip.P7ZipApi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class InstallActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Log tag shared with MainActivity's simple name, so entries from both screens appear under
     * one tag.
     */
    private static final String TAG = MainActivity.class.getSimpleName();
    private static final int WRITE_REQUEST_CODE = 300;
    /**
     * Every path is built by plain string concatenation, so the trailing slash is what separates
     * this base from the next segment: root + "/" + "Android/" + "data/..." gives
     * ".../Android/data/...", while without the slash it would give ".../Androiddata/...".
     */
    public static String DIRECTORY_PATH = "Android/"; // Don't delete '/' in end please
    /**
     * Static, so both flags outlive this activity instance. is_operation is set by processAll and
     * cleared by startFinishActivity, the cancel path or an unpack failure; is_apk_downloaded is
     * set when an APK download starts and cleared when it succeeds.
     */
    private static boolean is_apk_downloaded = false, is_operation = false;
    /**
     * Id of the most recently enqueued DownloadManager entry, written by DownloadProcess.run; -1
     * means nothing has been enqueued, and the cancel button uses it to remove the entry.
     */
    private static long download_id = -1;
    private Button buttonHelp, buttonCancel, handInstall;
    /**
     * url and filename describe the APK and cache_url and cache_filename the archive; in update
     * mode processAll overwrites the cache pair with the extras pair, so later steps unpack the
     * extras archive without any other change.
     */
    private String url, filename, cache_url, cache_filename, extras_url, extras_filename;
    private P7ZipCommand p7ZipCommand;
    private boolean is_full, is_update;
    /**
     * Only the latest DownloadProcess is kept here, because each downloadFile call replaces it;
     * cancel can therefore stop only the download currently in progress.
     */
    private DownloadProcess runnable;
    private Thread downloadThread;

    @Override
    public void onBackPressed() {
        // While a download or unpack chain runs, back only shows a toast, so the chain cannot be
        // abandoned halfway by the back button.
        if (!is_operation) {
            finish();
        } else {
            Toast.makeText(this, getString(R.string.error_not_done), Toast.LENGTH_LONG).show();
        }
    }

    // Анимация скольжения
    @Override
    public void finish() {
        super.finish();
        // The transition has to be set right after finish to replace the default exit animation.
        overridePendingTransition(R.anim.slide_from_top, R.anim.slide_in_top);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_install);

        //Always on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Получаем адреса закачки
        url = getIntent().getStringExtra("url");
        // Missing extras come back as null; the string fields are only read once the flow reaches
        // the matching download or unpack step.
        filename = getIntent().getStringExtra("filename");
        cache_url = getIntent().getStringExtra("cache_url");
        cache_filename = getIntent().getStringExtra("cache_filename");
        // is_full additionally makes a reinstall wipe the obb folder as well as the data folder.
        is_full = getIntent().getBooleanExtra("is_full", false);
        //Обновление
        is_update = getIntent().getBooleanExtra("is_update", false);
        extras_url = getIntent().getStringExtra("extras_url");
        extras_filename = getIntent().getStringExtra("extras_filename");

        TextView tv = findViewById(R.id.title2);
        if (is_update) tv.setText(R.string.update_client);

        // Помощь
        buttonHelp = findViewById(R.id.buttonQuestion2);
        buttonHelp.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(InstallActivity.this, HelpActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                    }
                }
        );

        // Проверяем наличие памяти
        if (CheckForSDCard.isSDCardPresent()) {
            // processAll runs here only if the permission is already held; otherwise it runs later
            // from onPermissionsGranted once the user answers the request.
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Всё предусмотрено
                processAll();
            } else {
                // Пытаемся запросить разрешение
                EasyPermissions.requestPermissions(this, getString(R.string.error_rg), WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            // Without external storage nothing is started and is_operation stays false, so back
            // and cancel simply close the screen.
            Toast.makeText(getApplicationContext(), getString(R.string.error_sd), Toast.LENGTH_LONG).show();
        }

        // Закрываем окно
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // When idle, cancel just closes the screen. The checks below still run: a
                        // pending extraction only produces a toast, because it cannot be stopped,
                        // while an active download is stopped, its DownloadManager entry removed
                        // and the flag cleared.
                        if (!is_operation) {
                            // Отменяем закачку
                            finish();
                        }
                        if (p7ZipCommand != null && p7ZipCommand.getStatus() != AsyncTask.Status.FINISHED) {
                            Toast.makeText(view.getContext(), getString(R.string.error_not_done_unpacking), Toast.LENGTH_LONG).show();
                        } else if (runnable != null) {
                                // Clearing the flag ends DownloadProcess's polling loop the next
                                // time it checks its condition.
                                runnable.setDownloading(false);

                                // Delete entry from downloads manager if exist
                                if (download_id != -1) {
                                    DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                                    // DownloadManager.remove stops the download and deletes any
                                    // partial or finished file; its row then disappears, which
                                    // also makes the polling loop leave through its
                                    // CursorIndexOutOfBoundsException handler.
                                    manager.remove(download_id);
                                }
                            is_operation = false;
                            finish();
                        }
                    }
                }
        );

        // Ручная установка
        handInstall = findViewById(R.id.buttonHands2);
        handInstall.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.ONLINE_INSTRUCTION));
                        startActivity(intent);
                    }
                }
        );
    }

    // Закачиваем файлы
    public void processAll() {
        // Decision table: in update mode the data folder must already exist; with no cache archive
        // in Downloads, either the archive is fetched or, if data already exists, the user chooses
        // between an APK-only install and a clean reinstall; with the archive present, it is
        // unpacked directly or after the same choice. Every branch ends in downloadFile or
        // P7ZipCommand, and each of those continues the chain.
        is_operation = true; // Нельзя прервать, красная кнопка не работает

        // Определяем папку скачивания
        String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        // Определяем пути к файлам-папкам
        final String full_dir = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH + "data/com.rockstargames.gtasa/";
        final String samp_loader_old = full_dir + "files/SAMP";  // Старая закачка, для удаление в обновлении
        final String samp_loader = full_dir + "files/texdb/samp/";
        final String texdb_img = full_dir + "files/texdb/";
        // The obb folder is cleared only on full-pack reinstalls, when is_full is true.
        final String full_dir_obb = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH + "obb/com.rockstargames.gtasa/";

        // Update mode never unpacks an archive that is already present: it always deletes the
        // loader files and downloads the extras archive again.
        if (is_update) {
            // Клиент. Проверяем данные клиента
            if (!isDirectoryExist(full_dir)) {
                // Данных нет, не обновляем :)
                new MaterialDialog.Builder(this)
                        .title(R.string.title_dir_exist)
                        .content(R.string.dir_body_lite3)
                        .cancelable(false)
                        .negativeText(R.string.ok)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // ОК, выходим.
                                finish();
                            }
                        })
                        .show();
            } else {
                // Данные есть, но удаляем лоадер, картинки и опять скачиваем нужные файлы
                if (isDirectoryExist(samp_loader_old)) {
                    deleteRecursive(samp_loader_old); // Старый
                }
                if (isDirectoryExist(samp_loader)) {
                    deleteRecursive(samp_loader);  // Новый
                }
                if (isFileExist(texdb_img, "samp.img")) {
                    new File(texdb_img, "samp.img").delete();  // Спалеры
                }

                // Deleting the old copy keeps the new download on exactly extras_filename, the
                // name that statusMessage later rebuilds to find the archive it unpacks.
                if (isFileExist(file_path, extras_filename)) {
                    // Удаляем старый вариант для уверенности
                    new File(file_path, extras_filename).delete();
                }

                // Swapping the fields here, rather than passing the values along, is what lets
                // statusMessage and startFinishActivity, which read cache_url and cache_filename,
                // follow the extras archive.
                cache_filename = extras_filename;
                cache_url = extras_url;

                // isApk false means that a successful download leads to extraction, not to the
                // finish screen.
                downloadFile(cache_url, cache_filename, false);
            }
        } else if (!isFileExist(file_path, cache_filename)) {
            // Кэша нет, но может мы уже играем?
            if (isDirectoryExist(full_dir)) {
                // Игра установлена давно, обновимся?
                new MaterialDialog.Builder(this)
                        .title(R.string.title_dir_exist)
                        .content(R.string.dir_body_lite2)
                        .cancelable(false)
                        .negativeText(R.string.delete_skip)
                        .positiveText(R.string.delete_cache)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Игру не меняем, ставим версию только для APK
                                downloadFile(url, filename, true);
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Юзер сам дурак, нет кэша воткнулся
                                deleteRecursive(full_dir);  // Удаляем содержимое

                                // Если скачиваем полный пак чистим и OBB тоже
                                if (is_full) {
                                    deleteRecursive(full_dir_obb);
                                }

                                // Скачиваем кэш
                                downloadFile(cache_url, cache_filename, false);
                            }
                        })
                        .show();
            } else {
                // Впервые подключился, качаем кэш
                downloadFile(cache_url, cache_filename, false);
            }
        } else {
            // Кэш есть
            if (!isDirectoryExist(full_dir)) {
                // А данных в игре нет, распакуем, установим
                p7ZipCommand = new P7ZipCommand(file_path + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                p7ZipCommand.execute();
            } else {
                // Данные есть, ставим как новый клиент?
                new MaterialDialog.Builder(this)
                        .title(R.string.title_dir_exist)
                        .content(R.string.dir_body_lite)
                        .cancelable(false)
                        .negativeText(R.string.delete_skip)
                        .positiveText(R.string.delete_cache)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Игру не меняем, ставим версию только для APK
                                downloadFile(url, filename, true);
                            }
                        })
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                deleteRecursive(full_dir);  // Удаляем содержимое

                                // Если скачиваем полный пак чистим и OBB тоже
                                if (is_full) {
                                    deleteRecursive(full_dir_obb);
                                }

                                // Распаковываем игру
                                p7ZipCommand = new P7ZipCommand(file_path + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                                p7ZipCommand.execute();
                            }
                        })
                        .show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * The request code is not checked, because WRITE_REQUEST_CODE is the only request this screen
     * makes.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // В любом случае нам скажут YES
        processAll();
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial only shows a message; is_operation was never set, so the user can still go
        // back.
        Log.d(TAG, "Permission has been denied");
        TextView textView_pr_dw = findViewById(R.id.textViewDownload);
        textView_pr_dw.setText(getString(R.string.error_permission_title));
    }

    /**
     * Hands the APK and cache details to FinishActivity and clears is_operation before closing
     * this screen, ending the chain.
     */
    private void startFinishActivity() {
        Intent intent = new Intent(this, FinishActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("cache_url", cache_url);
        intent.putExtra("online", MainActivity.ONLINE_INSTRUCTION);
        intent.putExtra("filename", filename);
        intent.putExtra("is_update", is_update);
        is_operation = false;
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    /**
     * For example, from "/sdcard/Download/c.7z" and to "/sdcard/Android/" this builds "7z x
     * '/sdcard/Download/c.7z' '-o/sdcard/Android/' -aoa": x keeps the archive's folder paths, -o
     * sets the output folder and -aoa overwrites existing files without asking. The single quotes
     * keep paths that contain spaces together as one argument.
     */
    public static String getExtractCmd(String from, String to) {
        return String.format("7z x '%s' '-o%s' -aoa", from, to);

    }

    /**
     * Starts a new worker thread on each call; the fields set on the runnable decide both the
     * saved name in Downloads and what statusMessage does when the download succeeds.
     */
    private void downloadFile(String url, String filename, boolean isApk) {
        // Определяем папку скачивания
        String file_path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        // Удаляем старые версии APK
       if (isApk) {
           // Removing any earlier APK with the same name keeps the saved file on filename instead
           // of a renamed copy.
           is_apk_downloaded = true;

            File apk = new File(file_path, filename);
           if (apk.exists()) {
               apk.delete();
           }

       }

        // Закачиваем по новой
        runnable = new DownloadProcess();
        runnable.setApk(isApk);
        runnable.setUrlDownload(url);
        runnable.setFileName(filename);
        // The thread runs until DownloadProcess sees a final status, a removed entry or a cancel.
        downloadThread = new Thread(runnable);
        downloadThread.start();
    }

    //TODO Доделать
    private void statusMessage(int state, TextView textViewProgress, TextView textViewTitle, TextView textViewPercents, ProgressBar mProgressBar, boolean isApk) {
        // Called on the UI thread for every poll. Because the polling loop stops right after it
        // reads SUCCESSFUL or FAILED, those branches run once per download.
        switch (state) {
            // STATUS_PENDING or other cases
            case DownloadManager.STATUS_PENDING:
            // PENDING, and any status not listed, shows the connecting text.
            default:
                textViewProgress.setText(getString(R.string.connecting));
                textViewTitle.setText(getString(R.string.ongoing_dw_title));
                break;
            case DownloadManager.STATUS_PAUSED:
                textViewTitle.setText(getString(R.string.pause_dw_title));
                break;
            case DownloadManager.STATUS_RUNNING:
                // The running title depends on what is downloading: the APK, the update files or
                // the first-install cache.
                textViewTitle.setText(getString(isApk ? R.string.process_dw_title_apk : (is_update ? R.string.process_dw_title_files : R.string.process_dw_title_cache)));
                break;
            case DownloadManager.STATUS_SUCCESSFUL:
                mProgressBar.setProgress(100);
                textViewProgress.setText(getString(R.string.done));
                textViewTitle.setText(getString(R.string.complete_dw));
                // The path shown comes from the activity's own fields, not the runnable's, so it
                // relies on downloadFile having been given filename or cache_filename.
                String msg = getString(R.string.downloaded).replace("%path%", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + (isApk ? filename : cache_filename));
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                if (isApk) {
                    is_apk_downloaded = false;
                    startFinishActivity();
                } else {
                    // Unpacks the archive that was just saved in Downloads into the base folder;
                    // P7ZipCommand's success then starts the APK download.
                    p7ZipCommand = new P7ZipCommand(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator + cache_filename, Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH);
                    p7ZipCommand.execute();
                }
                break;
            // A failure only resets the screen and nothing is retried. The runnable is still set,
            // so the cancel button closes the screen.
            case DownloadManager.STATUS_FAILED:
                mProgressBar.setProgress(0);
                textViewProgress.setText(getString(R.string.check_internet));
                textViewTitle.setText(getString(R.string.error_dw_title));
                textViewPercents.setText("");
                break;
        }
    }

    /**
     * Alternative downloader that streams a URL into the base folder with URLConnection and then
     * opens the package installer on the result. It must be created on the UI thread, because it
     * touches the buttons and views.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {

        private boolean isDownloaded;
        private String folder, fileName;
        private InstallActivity context;
        private ProgressBar progressBar;
        private TextView textViewPercents, textViewProgress, textViewTitle;

        DownloadFile(InstallActivity context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Вывод данных
            progressBar = findViewById(R.id.progressBar);
            textViewPercents = findViewById(R.id.textViewProcents);
            textViewProgress = findViewById(R.id.textViewProgress);
            textViewTitle = findViewById(R.id.textViewDownload);

            // Не ломаем
            buttonHelp.setEnabled(false);
        }

        @Override
        protected String doInBackground(String... url) {
            try {
                // url[0] is the only argument that is read.
                URL inurl = new URL(url[0]);

                URLConnection connection = inurl.openConnection();
                connection.connect();

                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int lengthOfFile = connection.getContentLength();

                // download the file
                InputStream inputStream = new BufferedInputStream(inurl.openStream(), 8192);

                // folder for saving
                fileName = url[0].substring(url[0].lastIndexOf('/') + 1, url[0].length());

                folder = Environment.getExternalStorageDirectory() + File.separator + DIRECTORY_PATH;

                // checking/creating dir
                File adr = new File(folder);
                // An old file is deleted only when the folder already existed, because a freshly
                // created folder cannot contain one.
                if (!adr.exists()) {
                    adr.mkdirs();
                } else {
                    // If old file exists
                    File oldFile = new File(folder + fileName);
                    if (oldFile.exists()) {
                        oldFile.delete();
                    }
                }

                OutputStream outputStream = new FileOutputStream(folder + fileName);

                byte data[] = new byte[1024];

                long total = 0;
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    // total is a long, so total * 100 does not overflow int; for example 512000
                    // bytes of 1024000 publishes "50".
                    total += count;
                    // publishing the progress....
                    publishProgress("" + (int) ((total * 100) / lengthOfFile), humanReadableByteCount(total, true), humanReadableByteCount(lengthOfFile, true));
                    outputStream.write(data, 0, count);
                }

                // flushing output
                outputStream.flush();

                // closing streams
                outputStream.close();
                inputStream.close();


                isDownloaded = true;
                return getString(R.string.downloaded).replace("%path%", folder + fileName);

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }
            // Any exception in the try block falls through to here, so the result message reports
            // an error.
            isDownloaded = false;
            return getString(R.string.error_dw);
        }

        /**
         * progress holds the percent, then the bytes done and the total size, both already
         * formatted by humanReadableByteCount.
         */
        protected void onProgressUpdate(String... progress) {
            progressBar.setProgress(Integer.parseInt(progress[0]));
            textViewPercents.setText(getString(R.string.percent).replace("---", progress[0]));
            textViewProgress.setText(getString(R.string.progress).replace("%chunk%", progress[1]).replace("%total%", progress[2]));
        }

        @Override
        protected void onPostExecute(String message) {

            if(isDownloaded) {
                // Notification
                progressBar.setProgress(100);
                textViewProgress.setText(getString(R.string.done));
                textViewTitle.setText(getString(R.string.complete_dw));
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();

                // Install apk
                File toInstall = new File(folder, fileName);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Uri apkUri = FileProvider.getUriForFile(context, "ru.eldario.onlinerplauncher.fileprovider", toInstall);
                    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                    intent.setData(apkUri);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(intent);
                } else {
                    Uri apkUri = Uri.fromFile(toInstall);
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            } else {
                // Notification
                progressBar.setProgress(0);
                textViewProgress.setText(getString(R.string.check_internet));
                textViewTitle.setText(getString(R.string.error_dw_title));
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
            buttonHelp.setEnabled(true);
        }
    }

    /**
     * Runs one 7-Zip extraction off the UI thread. The constructor looks up views and
     * AsyncTask.execute must be called from the UI thread, so it is created and started only from
     * UI callbacks; each instance can execute only once, so every run builds a new one.
     */
    private class P7ZipCommand extends AsyncTask<String, String, String> {

        private final TextView textViewPercents;
        private final TextView textViewProgress;
        private final TextView textViewTitle;
        private final String _7zipFile;
        private final String _location;
        private final ProgressBar progressBar;

        P7ZipCommand(String file, String location) {
            this._7zipFile = file;
            this._location = location;

            progressBar = findViewById(R.id.progressBar);
            textViewPercents = findViewById(R.id.textViewProcents);
            textViewProgress = findViewById(R.id.textViewProgress);
            textViewTitle = findViewById(R.id.textViewDownload);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Вывод данных
            textViewTitle.setText(getString(is_update ? R.string.unpack_cache_files : R.string.unpack_cache_title));
            textViewPercents.setText(getString(R.string.waiting));
            textViewProgress.setText(getString(R.string.waiting_desc));
            progressBar.setProgress(0);
            // 7-Zip reports no progress here, so the bar is indeterminate until onPostExecute.
            progressBar.setIndeterminate(true);
        }

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "Im on doInBackground");
            // executeCommand returns the 7-Zip exit code as an int; it is converted to a String
            // because the task's result type is String, and onPostExecute treats "0" as success.
            return String.valueOf(P7ZipApi.executeCommand(getExtractCmd(_7zipFile, _location)));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d(TAG, "Im on postExecute" + result);

            // Вывод данных
            progressBar.setIndeterminate(false);
            if (!"0".equals(result)) {
                // 7-Zip не распаковал кэш (битый архив, нет места): данных игры нет, APK не качаем
                textViewProgress.setText(getString(R.string.error_unpack));
                textViewPercents.setText("");
                textViewTitle.setText(getString(R.string.error_unpack_title));
                // Clearing the flag lets back and cancel close the screen after a failed unpack.
                is_operation = false;
                return;
            }
            progressBar.setProgress(100);
            textViewProgress.setText(getString(R.string.done));
            textViewPercents.setText("");
            // Only a successful unpack continues the chain to the APK download.
            textViewTitle.setText(getString(is_update ? R.string.unpack_cache_title_done_files : R.string.unpack_cache_title_done));

            // Теперь APK
            downloadFile(url, filename, true);

        }
    }

    // Runnable that enqueues a download and polls its progress
    private class DownloadProcess implements Runnable {

        /**
         * The four fields below are set through the setters before the thread starts and are then
         * read by run.
         */
        private String filename;
        private String urlDownload;
        /**
         * volatile because the UI thread clears it from the cancel button while the worker thread
         * reads it in its loop.
         */
        volatile boolean downloading = true;
        private boolean apk = false;

        public void setFileName(String name) {
            this.filename = name;
        }

        public void setDownloading(boolean downloading) {this.downloading = downloading;}

        public void setUrlDownload(String input) { urlDownload = input;}

        public void setApk(boolean input) { apk = input;}

        @Override
        public void run() {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(urlDownload));

            // The MIME type is guessed from the URL's file extension, for example "7z" for
            // ".../c.7z"; an unknown extension yields null.
            request.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(urlDownload)));
            request.setAllowedOverRoaming(false);
            request.setDescription(filename);
            request.setTitle(filename);
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            // Saves to the public Downloads folder under filename, the same file_path + filename
            // that processAll and statusMessage check.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);



            DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            long downloadId = downloadManager.enqueue(request);
            // Published to the static field so the cancel button can remove this entry.
            download_id = downloadId;
            DownloadManager.Query query = null;
            Cursor cursor = null;




            // Only the view references are fetched on the worker thread; the views themselves are
            // changed only inside runOnUiThread.
            final ProgressBar mProgressBar = findViewById(R.id.progressBar);
            final TextView textViewPercents = findViewById(R.id.textViewProcents);
            final TextView textViewProgress = findViewById(R.id.textViewProgress);
            final TextView textViewTitle = findViewById(R.id.textViewDownload);

            // The loop queries DownloadManager again on each pass until a final status, a cancel
            // or a removed entry.
            while (downloading) {
                try {
                    query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    cursor = downloadManager.query(query);
                    cursor.moveToFirst();
                    final int dl_progress_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                    final int dl_progress_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                    final int dl_status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // The loop ends after this pass, so the final status is still posted once to
                    // statusMessage.
                    if (dl_status == DownloadManager.STATUS_SUCCESSFUL || dl_status == DownloadManager.STATUS_FAILED) {
                        downloading = false;
                    }
                    // The 100L keeps the product in long: 30,000,000 bytes times 100 is
                    // 3,000,000,000, past the int limit. An unknown total of -1 gives a negative
                    // value, which the range check below turns into the unknown-size message.
                    final int dl_progress = (int) ((dl_progress_so_far * 100L) / dl_progress_total);

                    if (cursor != null && cursor.moveToFirst()) {

                        // Re-read from the same row as dl_status, and captured as final so the UI
                        // runnable can use it.
                        final int state = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if(dl_progress >= 0 && dl_progress <= 100) {
                                    mProgressBar.setProgress(dl_progress);
                                    textViewPercents.setText(getString(R.string.percent).replace("---", String.valueOf(dl_progress)));
                                } else {
                                    textViewPercents.setText(getString(R.string.error_unknown_size_title));
                                    textViewProgress.setText(getString(R.string.error_unknown_size));
                                }

                                // Todo do not work on some ROMS
                                if(dl_progress_total != -1) {
                                    textViewProgress.setText(getString(R.string.progress).replace("%chunk%", String.valueOf(humanReadableByteCount(dl_progress_so_far, true))).replace("%total%", String.valueOf(humanReadableByteCount(dl_progress_total, true))));
                                }

                                statusMessage(state, textViewProgress, textViewTitle, textViewPercents, mProgressBar, apk);

                            }
                        });
                    }

                    cursor.close();
                } catch (CursorIndexOutOfBoundsException e) {
                    System.out.println(e.toString());
                    // Строки нет: загрузку удалили (например, отменили из уведомления)
                    cursor.close();
                    downloading = false;
                }

            }
        }
    }

    // Тут проверка наличия файла
    public static boolean isFileExist(String directory, String file) {
        // File.exists is true for directories too, so this only tests that something exists under
        // that name.
        File path = new File(directory, file);
        return path.exists();
    }

    // Проверка наличия папки
    private boolean isDirectoryExist(String directory) {
        // Likewise, this is also true when the path is a plain file rather than a folder.
        File gta = new File(directory);
        return gta.exists();
    }

    // Рекурсивно удаляем папку
    void deleteRecursive(String file) {
        // Children are deleted before their parent because File.delete fails on a non-empty
        // directory. A missing path is not a directory, and its delete simply returns false
        // without an error.
        File fileOrDirectory = new File(file);
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
        fileOrDirectory.delete();
    }

    // Читаемые данные
    public static String humanReadableByteCount(long bytes, boolean si) {
        // For example 1,500,000 with si gives log ratio 2.17, so exp is 2, the prefix is 'M' and
        // the result is "1.5 MB"; 2048 without si gives exp 1 and "2.0 KiB". Values below the
        // unit, including negatives such as -1, print as "N B".
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    // Копием правильно
    public static void streamCopy(InputStream in, OutputStream out) throws
            IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed or flushed here,
        // so the caller keeps ownership of both.
        byte[] buffer = new byte[8192];
        int n = 0;
        while (-1 != (n = in.read(buffer))) {
            out.write(buffer, 0, n);
        }
        System.gc();
    }

}
