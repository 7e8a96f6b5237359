/*
 * Tells whether external storage can be used; a read-only mount gives false because its state
 * string differs from MEDIA_MOUNTED.
 */
package ru.eldario.onlinerplauncher;

import android.os.Environment;

public class CheckForSDCard {

    // Память смонтирована и доступна для записи
    public static boolean isSDCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
