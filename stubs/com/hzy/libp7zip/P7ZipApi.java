/*
 * STAND-IN for the native Android 7-Zip library (com.hzy.libp7zip), which can't be had here.
 * It takes the one command the launcher builds, 7z x '<archive>' '-o<dir>' -aoa, and really extracts
 * the archive with commons-compress, overwriting what is there. Returns 7-Zip's codes: 0 on success,
 * 2 on failure.
 */
package com.hzy.libp7zip;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class P7ZipApi {

    private static final Pattern EXTRACT = Pattern.compile("7z x '(.+)' '-o(.+)' -aoa");

    public static int executeCommand(String command) {
        Matcher matcher = EXTRACT.matcher(command);
        // This stub returns 2 for any other command line, whereas the real library runs any p7zip
        // command it is given.
        if (!matcher.matches()) return 2;
        File outDir = new File(matcher.group(2));
        try (SevenZFile archive = SevenZFile.builder().setFile(matcher.group(1)).get()) {
            SevenZArchiveEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = archive.getNextEntry()) != null) {
                File target = new File(outDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    int read;
                    while ((read = archive.read(buffer)) > 0) out.write(buffer, 0, read);
                }
            }
            return 0;
        } catch (IOException e) {
            return 2;
        }
    }
}
