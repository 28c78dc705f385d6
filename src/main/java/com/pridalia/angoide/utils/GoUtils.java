/*
 * Helpers for the Go toolchain setup and its output. parseErrors turns compiler output into error
 * entries, and getGoDir locates the GOPATH directory on external storage. needsUpdate decides
 * whether the toolchain archive bundled in the assets is newer than the version recorded in
 * preferences. To do this, findGoArchive names the archive, extractVersion strips the name to a
 * version, and toComparableVersion makes two versions comparable as strings.
 */
package com.pridalia.angoide.utils;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.ErrorsFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class GoUtils {
    public static List<ErrorsFragment.ErrorEntry> parseErrors(File base, String output) {
        String[] lines = output.split("\\n");

        List<ErrorsFragment.ErrorEntry> errors = new ArrayList<>();
        for (String line : lines) {
            // Lines starting with # and the two build status lines carry no location and are
            // dropped.
            if (line.startsWith("#"))
                continue;
            if (line.trim().equals("Building and running...") ||
                    line.trim().equals("Building..."))
                continue;
            if (line.trim().isEmpty())
                continue;

            String[] offending = line.split(":", 4);
            if (offending.length == 4) {
                File file = new File(base, offending[0]);
                int lineNumber = Utils.parseIntOrDefault(offending[1]);
                int col = Utils.parseIntOrDefault(offending[2]);
                String desc = offending[3];

                errors.add(new ErrorsFragment.ErrorEntry(file, lineNumber, col, true, desc));
            } else if (offending.length == 3) {
                File file = new File(base, offending[0]);
                int lineNumber = Utils.parseIntOrDefault(offending[1]);
                String desc = offending[2];

                errors.add(new ErrorsFragment.ErrorEntry(file, lineNumber, -1, true, desc));
            } else {
                errors.add(new ErrorsFragment.ErrorEntry(null, -1, -1, true, line));
            }
        }
        return errors;
    }

    public static File getGoDir() {
        return new File(Environment.getExternalStorageDirectory(), "Go");
    }

    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void saveInstalledVersion(Context context, String version) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.pref_installed_version_key), version).apply();
    }

    public static String getInstalledVersion(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_installed_version_key), null);
    }

    /**
     * Returns the first asset name in the root that matches the prefix and suffix, or null when
     * none does.
     */
    public static String findGoArchive(Context context) throws IOException {
        String[] files = context.getAssets().list("");

        for (String file : files) {
            if (file.startsWith("go") && file.endsWith(".AnGoIde.zip")) {
                return file;
            }
        }

        return null;
    }

    /**
     * Removes every "go" and the archive suffix, e.g. "go1.4.2" plus the suffix gives "1.4.2";
     * null stays null.
     */
    public static String extractVersion(String archiveName) {
        return archiveName == null ? null
                : archiveName.replace("go", "")
                .replace(".AnGoIde.zip", "");
    }

    public static boolean needsUpdate(Context context) throws IOException {
        String installedVersion = getInstalledVersion(context);
        String apkArchive = findGoArchive(context);
        String apkVersion = extractVersion(apkArchive);
        // True when no version is recorded as installed, or when a bundled archive exists and its
        // version sorts higher; with no archive and an installed version it is false.
        return installedVersion == null
                || (apkVersion != null && toComparableVersion(apkVersion)
                .compareTo(toComparableVersion(installedVersion)) > 0);
    }

    /**
     * Right-aligns each dot-separated part in four characters so string order follows numeric
     * order, e.g. "1.10" becomes "   1  10" and "1.9" becomes "   1   9", and '1' sorts above the
     * space.
     */
    private static String toComparableVersion(String version) {
        String[] p = Pattern.compile(".", Pattern.LITERAL).split(version);
        StringBuilder sb = new StringBuilder();
        for (String s : p) {
            sb.append(String.format("%4s", s));
        }

        return sb.toString();
    }
}
