package com.pridalia.angoide;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.pridalia.angoide.ui.MainActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, as its user does, and prints what the screen then
 * shows. Not a test: `mvn test -Dtest=StartApp [-Dgo.file=/path/to/file.go]`.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String path = System.getProperty("go.file");
        MainActivity main = Screens.startMain(path == null ? null : new File(path).getAbsoluteFile());
        System.out.println("Title: " + main.getTitle());
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println("Error: " + shadowOf((AlertDialog)dialog).getMessage());
        }
        System.out.println("Editor:\n" + ((EditText)main.findViewById(R.id.editor)).getText());
    }
}
