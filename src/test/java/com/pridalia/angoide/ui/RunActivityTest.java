/*
 * Exercises RunActivity, the standalone terminal, under Robolectric. It covers running a go
 * subcommand from the command field, the Back lock while a command runs, the command field's clear
 * icon, the run hint that stays dismissed, and the report dialog after a process fails to start.
 * The first test reaches the activity through MainActivity's terminal item, after the install. The
 * others start it directly, and in the last one the process then can't be started.
 */
package com.pridalia.angoide.ui;

import static com.pridalia.angoide.Screens.idleUntil;
import static com.pridalia.angoide.Screens.start;
import static com.pridalia.angoide.Screens.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.dialog.ConfirmReportCrashDialog;
import com.pridalia.angoide.ui.widgets.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RunActivityTest {
    @Test
    public void goVersionRunsInTheTerminal() throws Exception {
        MainActivity main = startMain(null);
        shadowOf(main).clickMenuItem(R.id.action_terminal);
        Intent intent = shadowOf(main).getNextStartedActivity();
        RunActivity run = Robolectric.buildActivity(RunActivity.class, intent).setup().get();
        Terminal terminal = (Terminal)run.findViewById(R.id.terminal);
        Button go = (Button)run.findViewById(R.id.go);
        // With the command field empty, the go button starts out disabled.
        assertFalse(go.isEnabled());

        ((EditText)run.findViewById(R.id.command)).setText("version");
        go.performClick();
        assertEquals("Stop", go.getText().toString());
        // While the command runs, cancelable is false, so onBackPressed leaves the activity open.
        run.onBackPressed();
        assertFalse(run.isFinishing());

        // cancelable turns true again once the command has ended, which is what this waits for.
        idleUntil(() -> run.cancelable);
        assertTrue(terminal.getText().startsWith("go version go1.19"));
        assertEquals("Go", go.getText().toString());
        // After the command, ok finishes the activity.
        run.findViewById(R.id.ok).performClick();
        assertTrue(run.isFinishing());
    }

    @Test
    public void clearIconEmptiesTheCommandAndTheRunHintStaysDismissed() throws Exception {
        RunActivity run = start(RunActivity.class);
        EditText command = (EditText)run.findViewById(R.id.command);
        command.setText("version");
        assertNotNull(command.getCompoundDrawables()[2]);
        // A touch one pixel in from the right edge falls on the end drawable, index 2 of the
        // compound drawables. It clears the text, and the icon goes away with the text.
        float x = command.getWidth() - 1;
        command.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 1, 0));
        command.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 1, 0));
        assertEquals("", command.getText().toString());
        assertNull(command.getCompoundDrawables()[2]);

        assertEquals(View.VISIBLE, run.findViewById(R.id.run_hint).getVisibility());
        run.findViewById(R.id.run_hint_button).performClick();
        // A fresh RunActivity also hides the hint, so the dismissal is stored beyond this one
        // view.
        assertEquals(View.GONE, start(RunActivity.class).findViewById(R.id.run_hint).getVisibility());
    }

    @Test
    public void failedStartOffersToReportByEmail() throws Exception {
        RunActivity run = start(RunActivity.class);
        ((EditText)run.findViewById(R.id.command)).setText("version");
        run.findViewById(R.id.go).performClick();
        idleUntil(() -> run.getFragmentManager().findFragmentByTag("confirmreportdlg") != null);

        ConfirmReportCrashDialog report =
                (ConfirmReportCrashDialog)run.getFragmentManager().findFragmentByTag("confirmreportdlg");
        // Shown through newCancelableInstance, so Back can close it.
        assertTrue(report.isCancelable());
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith("Failed to start process: java.io.IOException: Cannot run program"));

        // The positive button starts a chooser whose wrapped intent is the e-mail, and the failure
        // message ends its text.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that holds at once just runs the main looper a single time, so the started
        // activity gets recorded.
        idleUntil(() -> true);
        Intent chooser = shadowOf(run).getNextStartedActivity();
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@ide.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).endsWith("Extra info: " + message));

        // A failed start leaves nothing running: Go tries again, and fails the same way.
        dialog.dismiss();
        run.findViewById(R.id.go).performClick();
        // Waits for the new dialog from the second attempt; the go button then reads Go again
        // because nothing is running.
        idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Go", ((Button)run.findViewById(R.id.go)).getText().toString());
    }
}
