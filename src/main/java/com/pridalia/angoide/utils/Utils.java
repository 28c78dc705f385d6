/*
 * Static helpers for the editor: tab labels and finding an open file by canonical path, a
 * process-wide id counter, action bar tab selection, a feedback email intent with a persisted
 * crash report id, text metrics from a Paint, and small integer and line-offset parsing. The
 * counter is the only shared mutable state; nextId reads and advances it and setNextId moves it.
 */
package com.pridalia.angoide.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;

import com.pridalia.angoide.R;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.UUID;

public class Utils {

    /**
     * Next id to hand out; nextId returns it and then increments it.
     */
    private static int counter = 0;

    public static String getTabLabel(Context context, File file, boolean modified) {
        String title = file != null ? file.getName() : context.getString(R.string.tab_new);
        // An asterisk prefix marks unsaved changes, so a modified main.go shows as *main.go.
        return (modified ? "*" : "") + title;
    }

    public static int nextId() {
        return counter++;
    }

    public static void selectActionBarTab(Activity activity, int pos) {
        try {
            activity.getActionBar().setSelectedNavigationItem(pos);
            // Reflection reaches the action bar's private tab scroll view and its tab spinner, so
            // the spinner also shows the chosen position.
            View bar =
                    activity.findViewById(
                            activity.getResources().getIdentifier("action_bar", "id", "android"));
            Field tabScrollViewField = bar.getClass().getDeclaredField("mTabScrollView");
            tabScrollViewField.setAccessible(true);

            Object tabScrollView = tabScrollViewField.get(bar);

            if (tabScrollView != null) {
                Field tabSpinnerField = tabScrollView.getClass().getDeclaredField("mTabSpinner");
                tabSpinnerField.setAccessible(true);
                Object tabSpinner = tabSpinnerField.get(tabScrollView);

                if (tabSpinner != null) {
                    // setSelection(int, boolean) is looked up on the superclass because
                    // getDeclaredMethod only sees methods declared by the exact class.
                    tabSpinner.getClass().getSuperclass().getDeclaredMethod(
                            "setSelection", int.class, boolean.class).invoke(
                            tabSpinner, pos, true);
                }
            }
        } catch (Exception e) {
            // Any failure, such as a missing field, is printed and ignored, leaving the steps that
            // already ran in effect.
            e.printStackTrace();
        }
    }

    public static int indexOfFile(ArrayList<CodeHandle> content, File file) {
        if (file == null) return -1;

        // Paths are compared in canonical form so different spellings of one file match; entries
        // without a file, or whose path cannot be resolved, are skipped.
        for (int i = 0; i < content.size(); i++)
            if (content.get(i).file != null) {
                try {
                    if (file.getCanonicalPath().equals(content.get(i).file.getCanonicalPath()))
                        return i;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        return -1;
    }

    public static Intent createFeedbackIntent(Context context, String extraInfo) {
        String body = "*Type your message here*\n\n\n";
        body += "AnGoIde v: " + getAppVersion(context) + "\n";
        body += "Device: " + Build.MODEL + "\n";
        body += "Android OS: " + Build.VERSION.RELEASE + "\n";
        // Reads the stored id without creating one, so it reads NULL if getCrashReportId has never
        // run.
        body += "Crash report identifier: " + getStoredCrashReportId(context) + "\n";
        body += "Extra info: " + extraInfo;

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "AnGoIde");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, Constants.supportEmails);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);
        return Intent.createChooser(emailIntent, context.getText(R.string.send_email));
    }

    public static String getAppVersion(Context context) {
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ignored) {

        }
        return pInfo == null ? "N/A" : pInfo.versionName;
    }

    public static String getCrashReportId(Context context) {
        String crashId;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The first call saves a random UUID asynchronously with apply; later calls return the
        // saved value.
        if (!prefs.contains("crash_report_identifier")) {
            crashId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("crash_report_identifier", crashId);
            editor.apply();
        } else
            crashId = getStoredCrashReportId(context);
        return crashId;
    }

    private static String getStoredCrashReportId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("crash_report_identifier", "NULL");
    }

    public static float getLetterSpacing(Paint paint) {
        Rect temp = new Rect();
        // The width of two Zs minus the width of one Z gives the step from glyph to glyph; for
        // example, widths of 22 and 10 give 12.
        paint.getTextBounds("ZZ", 0, 2, temp);
        int sizeZZ = temp.width();
        paint.getTextBounds("Z", 0, 1, temp);
        int sizeZ = temp.width();
        //noinspection UnnecessaryLocalVariable
        float spaceBetween = sizeZZ - sizeZ;
        return spaceBetween;
    }

    public static float getTextHeight(Paint paint) {
        Rect temp = new Rect();
        paint.getTextBounds("Z", 0, 1, temp);
        return temp.height();
    }

    public static int countDigits(int i) {
        // The checks split at 100000 first; 12345 is below 100000 but not below 10000, which gives
        // 5. Negative input returns 1.
        return i < 100000
                ? i < 100
                ? i < 10 ? 1 : 2
                : i < 1000 ? 3 : i < 10000 ? 4 : 5
                : i < 10000000
                ? i < 1000000 ? 6 : 7
                : i < 100000000 ? 8 : i < 1000000000 ? 9 : 10;
    }

    public static void setNextId(int newId) {
        // Storing newId plus one means the next nextId call never reissues newId.
        Utils.counter = newId + 1;
    }

    public static int parseIntOrDefault(String str) {
        // Unparsable input yields -1, the same as parsing "-1".
        int i = -1;
        try {
            i = Integer.parseInt(str);
        } catch (NumberFormatException ignored) {
        }
        return i;
    }

    public static int indexOfLine(final String text, int row) {
        // Row 0 gives 0; otherwise the result is the index of the newline that ends row minus one,
        // or -1 if there are too few lines. For "ab\ncd\nef" and row 2, the first newline is at 2,
        // the search resumes at 3 and finds 5.
        int idx = 0;
        if (row != 0) {
            idx = text.indexOf('\n', 0);
            while (--row > 0 && idx >= 0) {
                idx++;
                idx = text.indexOf('\n', idx);
            }
        }
        return idx;
    }
}
