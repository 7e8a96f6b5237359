/*
 * Robolectric DownloadManager for tests that performs each download synchronously inside enqueue.
 * By the time enqueue returns, the file exists and the request's status and sizes are final. Code
 * that polls query therefore sees the end state on its first look.
 */
package ru.eldario.onlinerplauncher;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.CursorWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The tests' download service: each enqueued request is fetched from its URL into its destination and
 * marked successful (failed, size unknown, when the fetch fails). Its cursor answers getInt for the sizes as Android does,
 * where Robolectric's answers 0.
 */
@Implements(DownloadManager.class)
public class AndroidDownloads extends ShadowDownloadManager {

    @Override
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        File destination = new File(shadow.getDestination().getPath());
        // The fetch runs on the caller's thread before the id is returned, so no download is ever
        // seen in progress.
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            // Missing parent folders are created so that a destination in a new folder still
            // works.
            destination.getParentFile().mkdirs();
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            shadow.setTotalSize(destination.length());
            shadow.setBytesSoFar(destination.length());
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            shadow.setTotalSize(-1);
            shadow.setStatus(DownloadManager.STATUS_FAILED);
        }
        return id;
    }

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                // Sizes are stored as longs, and the cast hands back the same value to a reader
                // calling getInt.
                if (column == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        || column == getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
                    return (int) getLong(column);
                }
                return super.getInt(column);
            }
        };
    }
}
