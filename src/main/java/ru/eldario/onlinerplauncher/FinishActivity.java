/*
 * Both values come from the starting intent as the extras filename and online, and the buttons
 * read them only when tapped. Install looks for the named file in the public Downloads folder, and
 * the other button opens the online address in whatever app handles it.
 */
package ru.eldario.onlinerplauncher;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

// Конец установки: предлагаем скачанный APK установщику и ссылку на ручную установку
public class FinishActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        final String filename = getIntent().getStringExtra("filename");
        final String online = getIntent().getStringExtra("online");

        findViewById(R.id.buttonInstall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), filename);
                Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                // The APK goes out as a content URI from the app's FileProvider, with read
                // permission granted to the installer, because newer Android refuses to share a
                // plain file URI with another app.
                intent.setData(FileProvider.getUriForFile(FinishActivity.this, "ru.eldario.onlinerplauncher.fileprovider", apk));
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonHands3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(online)));
            }
        });
    }
}
