/*
 * Shows the launcher's start screen. Each install or update button packs download URLs, file names
 * and the full and update flags into an Intent for InstallActivity. The fresh-install buttons
 * first compare free space in the public Downloads directory against a size threshold and show a
 * blocking dialog if it falls short. Other buttons open HelpActivity or an online instruction
 * page. downloadDir is set in onCreate and shared by the click handlers and by
 * updateGameOrLauncher, which hands a downloaded APK to the system installer through a
 * FileProvider URI, so both rely on onCreate having run.
 */
package ru.eldario.onlinerplauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * HOST is read once per instance, when the URL fields below are initialised, so reassigning it
     * only affects activities created afterwards.
     */
    static String HOST = "https://launcher.example";
    public static String VK_LINK = "https://vk.com/example_group";
    public static String VK_LINK_ME = "https://vk.me/example_group";
    public static String ONLINE_INSTRUCTION = "https://vk.cc/example";
    private Button installButtonLite;
    private Button installButtonFull;
    private Button installButtonLiteUpdate;
    private Button installButtonFullUpdate;
    private Button helpButton;
    private Button handInstall;
    private String APK_LITE_FILENAME = "samp-lite.apk";
    private String APK_FULL_FILENAME = "samp-full.apk";
    private String CACHE_LITE_FILENAME = "samp-cache-lite.7z";
    private String CACHE_FULL_FILENAME = "samp-cache-full.7z";
    private String EXTRAS_FILENAME = "samp-extras.7z";
    /**
     * Each URL pairs with the file name of the same kind above, and both travel together in the
     * Intent extras sent to InstallActivity.
     */
    private String APK_URL_LITE         = HOST + "/samp-lite.apk";
    private String APK_URL_FULL         = HOST + "/samp-full.apk";
    private String CACHE_URL_LITE       = HOST + "/samp-cache-lite.7z";
    private String CACHE_URL_FULL       = HOST + "/samp-cache-full.7z";
    private String EXTRAS_URL           = HOST + "/samp-extras.7z";
    /**
     * Null until onCreate assigns it, so the click handlers and updateGameOrLauncher depend on
     * onCreate having run first.
     */
    private String downloadDir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Absolute path of the public Downloads directory with a trailing separator; the same
        // string goes to isFileExist and megabytesAvailable.
        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + File.separator;

        installButtonLiteUpdate = findViewById(R.id.buttonLiteUpdate);
        // The update buttons skip the free-space check and send is_update true; otherwise their
        // extras match the fresh-install button for the same variant.
        installButtonLiteUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), InstallActivity.class);
                intent.putExtra("url", APK_URL_LITE);
                intent.putExtra("filename", APK_LITE_FILENAME);
                intent.putExtra("cache_url", CACHE_URL_LITE);
                intent.putExtra("cache_filename", CACHE_LITE_FILENAME);
                intent.putExtra("is_full", false);
                intent.putExtra("is_update", true);
                intent.putExtra("extras_url", EXTRAS_URL);
                intent.putExtra("extras_filename", EXTRAS_FILENAME);
                // With REORDER_TO_FRONT, an InstallActivity already in the task is brought forward
                // instead of a second one being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        installButtonFullUpdate = findViewById(R.id.buttonFullUpdate);
        installButtonFullUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), InstallActivity.class);
                intent.putExtra("url", APK_URL_FULL);
                intent.putExtra("filename", APK_FULL_FILENAME);
                intent.putExtra("cache_url", CACHE_URL_FULL);
                intent.putExtra("cache_filename", CACHE_FULL_FILENAME);
                intent.putExtra("is_full", true);
                intent.putExtra("is_update", true);
                intent.putExtra("extras_url", EXTRAS_URL);
                intent.putExtra("extras_filename", EXTRAS_FILENAME);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        installButtonLite = findViewById(R.id.buttonLite);
        installButtonLite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float requiredSpace;
                // When the lite cache archive is already in the download directory, the threshold
                // is 1000 + 100 = 1100 MB instead of 1350 + 100 = 1450 MB.
                if (InstallActivity.isFileExist(downloadDir, CACHE_LITE_FILENAME)) {
                    requiredSpace = 1000 + 100;
                } else {
                    requiredSpace = 1350 + 100;
                }
                float space = megabytesAvailable(downloadDir);
                // The comparison is inclusive, so exactly 1100.0 MB free with the cache present is
                // enough to start.
                if(MainActivity.megabytesAvailable(downloadDir) >= requiredSpace) {
                    Intent intent = new Intent(view.getContext(), InstallActivity.class);
                    intent.putExtra("url", APK_URL_LITE);
                    intent.putExtra("filename", APK_LITE_FILENAME);
                    intent.putExtra("cache_url", CACHE_URL_LITE);
                    intent.putExtra("cache_filename", CACHE_LITE_FILENAME);
                    intent.putExtra("is_full", false);
                    intent.putExtra("is_update", false);
                    intent.putExtra("extras_url", EXTRAS_URL);
                    intent.putExtra("extras_filename", EXTRAS_FILENAME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                } else {
                    // The dialog cannot be dismissed by back or an outside tap. The placeholders
                    // %n% and %a% in the string resource receive the required and available
                    // megabytes truncated to int, so 812.7 is shown as 812.
                    new MaterialDialog.Builder(view.getContext())
                            .title(R.string.space_title)
                            .content(getString(R.string.space_body)
                                    .replace("%n%", String.valueOf((int)requiredSpace))
                                    .replace("%a%", String.valueOf((int)space)))
                            .cancelable(false)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        installButtonFull = findViewById(R.id.buttonFull);
        installButtonFull.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                float requiredSpace;
                // Thresholds for the full variant are 2400 + 100 = 2500 MB with the full cache
                // archive present and 4100 + 100 = 4200 MB without it.
                if (InstallActivity.isFileExist(downloadDir, CACHE_FULL_FILENAME)) {
                    requiredSpace = 2400 + 100;
                } else {
                    requiredSpace = 4100 + 100;
                }
                float space = megabytesAvailable(downloadDir);
                if(MainActivity.megabytesAvailable(downloadDir) >= requiredSpace) {
                    Intent intent = new Intent(view.getContext(), InstallActivity.class);
                    intent.putExtra("url", APK_URL_FULL);
                    intent.putExtra("filename", APK_FULL_FILENAME);
                    intent.putExtra("cache_url", CACHE_URL_FULL);
                    intent.putExtra("cache_filename", CACHE_FULL_FILENAME);
                    intent.putExtra("is_full", true);
                    intent.putExtra("is_update", false);
                    intent.putExtra("extras_url", EXTRAS_URL);
                    intent.putExtra("extras_filename", EXTRAS_FILENAME);
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    startActivity(intent);
                    MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
                } else {
                    new MaterialDialog.Builder(view.getContext())
                            .title(R.string.space_title)
                            .content(getString(R.string.space_body)
                                    .replace("%n%", String.valueOf((int)requiredSpace))
                                    .replace("%a%", String.valueOf((int) space)))
                            .cancelable(false)
                            .positiveText(R.string.ok)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        });
        helpButton = findViewById(R.id.buttonQuestion);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, HelpActivity.class);
                startActivity(intent);
                MainActivity.this.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
            }
        });
        handInstall = findViewById(R.id.buttonHands1);
        handInstall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW on the instruction URI leaves the choice of app to the system.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ONLINE_INSTRUCTION));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns true for any existing path, including a regular file, because File.exists does not
     * check the type.
     */
    public static boolean isDirectoryExist(String directory) {
        return new File(directory).exists();
    }

    // Помощь, как по кнопке buttonQuestion
    public void showHelpFragment() {
        startActivity(new Intent(this, HelpActivity.class));
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
    }

    // Установка скачанного APK лаунчера или игры из папки загрузок
    public void updateGameOrLauncher(Intent intent) {
        // Clears the in-progress flag before the installer screen takes over.
        SharedPref.getInstance(this).saveBoolean(SharedPref.SERVICE_IN_PROGRESS, false);
        // Throws NullPointerException when the Intent has no "filename" extra, because File
        // rejects a null child name.
        File apk = new File(downloadDir, intent.getStringExtra("filename"));
        Intent install = new Intent(Intent.ACTION_VIEW);
        // The authority string must match the FileProvider declared for this app, or getUriForFile
        // throws IllegalArgumentException.
        install.setData(FileProvider.getUriForFile(this, "ru.eldario.onlinerplauncher.fileprovider", apk));
        // Grants the receiving installer read access to the content URI; without this flag it
        // cannot open the file.
        install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(install);
    }

    // Здесь нет окна загрузки поверх экрана, закрывать нечего
    public void onBackPressed(boolean remove) {
    }

    /**
     * Returns the free space available to the app on the filesystem that holds dir, in units of
     * 1024 × 1024 bytes.
     */
    public static float megabytesAvailable(String dir) {
        File path = new File(dir);
        StatFs stat = new StatFs(path.getPath());
        // Both factors are widened to long before multiplying so large volumes don't overflow int.
        // For example, 4096-byte blocks × 1,048,576 blocks = 4,294,967,296 bytes, which int
        // arithmetic would wrap to 0.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
        // Float division keeps the fraction. The example above gives 4096.0, and 1,500,000,000
        // bytes gives about 1430.5.
        return bytesAvailable / (1024.0f * 1024.0f);
    }
}
