/*
 * Hosts the editor for one Go file and sends the menu's commands to it. onCreate shows the install
 * dialog when GoUtils reports that an update is needed. On first creation only, it adds a
 * CodeFragment for the intent's file or for main.go, and it then selects the terminal pane. Run,
 * build, lint and gofmt all go through execute, which saves the file first. It then hands the file
 * and action to the ExecuteFragment tagged "embedded" when there is one, or else to a new dialog
 * tagged "execute". The Errors item shows only while the current CodeFragment has errors, and it
 * reopens the ErrorsFragment tagged "errors_frag".
 */
package com.pridalia.angoide.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.crashlytics.android.Crashlytics;
import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.dialog.UnpackAssetsFragment;
import com.pridalia.angoide.utils.CodeHandle;
import com.pridalia.angoide.utils.GoUtils;
import com.pridalia.angoide.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Installs the bundled Go on its first start and edits one file: the one it was opened with, else
 * main.go in the Go folder. On a large screen a pane below the editor shows the embedded terminal
 * or the errors.
 */
public class MainActivity extends Activity {
    /**
     * The two states of the large-screen pane; setTabletViewState makes one of its two views
     * visible and hides the other.
     */
    public enum TabletViewState {
        VIEW_BUILD_OUTPUT, VIEW_TERMINAL
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Utils.getCrashReportId(this);

        // An IOException from the version check is only logged to the crash reporter, so the
        // editor still opens, but the install dialog is not shown.
        try {
            // The retained install dialog outlives a rotation, so it is shown only once.
            if (GoUtils.needsUpdate(this) && getFragmentManager().findFragmentByTag("unpack") == null) {
                new UnpackAssetsFragment().show(getFragmentManager(), "unpack");
            }
        } catch (IOException e) {
            Crashlytics.logException(e);
        }

        // On recreation the fragment manager restores the CodeFragment itself, so adding one here
        // again would put a second editor in code_container.
        if (savedInstanceState == null) {
            // Only the path of the intent's data is used, so a VIEW intent on a file URI opens
            // that file. Without data, main.go in the Go folder is opened even if it doesn't exist
            // yet, and CodeFragment.load then shows an empty editor.
            File file = getIntent().getData() != null ? new File(getIntent().getData().getPath())
                    : new File(GoUtils.getGoDir(), "main.go");
            getFragmentManager().beginTransaction()
                    .add(R.id.code_container, CodeFragment.newInstance(new CodeHandle(file))).commit();
        }
        // The terminal pane is set on every creation, so after a rotation the errors pane stays
        // hidden until the Errors item is chosen again.
        setTabletViewState(TabletViewState.VIEW_TERMINAL, false);
    }

    public CodeFragment getCurrentFragment() {
        // Null until the CodeFragment committed in onCreate has been attached;
        // onPrepareOptionsMenu allows for that case.
        return (CodeFragment)getFragmentManager().findFragmentById(R.id.code_container);
    }

    /**
     * Shows the embedded terminal or the errors pane; a phone's layout has neither.
     */
    public void setTabletViewState(TabletViewState state, boolean animate) {
        View terminalPane = findViewById(R.id.terminal_pane);
        View errorsPane = findViewById(R.id.errors_fragment);
        if (terminalPane == null || errorsPane == null) {
            return;
        }
        terminalPane.setVisibility(state == TabletViewState.VIEW_TERMINAL ? View.VISIBLE : View.GONE);
        errorsPane.setVisibility(state == TabletViewState.VIEW_BUILD_OUTPUT ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        CodeFragment code = getCurrentFragment();
        // Hidden both when there is no editor yet and when the last command left no errors.
        menu.findItem(R.id.action_errors).setVisible(code != null && code.hasErrors);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                getCurrentFragment().save();
                return true;
            case R.id.action_run:
                return execute(CodeFragment.Action.RUN);
            case R.id.action_build:
                return execute(CodeFragment.Action.BUILD);
            case R.id.action_lint:
                return execute(CodeFragment.Action.GOLINT);
            case R.id.action_gofmt:
                return execute(CodeFragment.Action.GOFMT);
            case R.id.action_terminal:
                startActivity(new Intent(this, RunActivity.class));
                return true;
            case R.id.action_errors:
                // On a phone the ErrorsFragment is a dialog whose onDismiss keeps the fragment, so
                // showing its dialog again reopens the last list. When it is a pane, getDialog()
                // is null and the pane is switched in instead.
                ErrorsFragment errors = (ErrorsFragment)getFragmentManager().findFragmentByTag("errors_frag");
                if (errors != null && errors.getDialog() != null) {
                    errors.getDialog().show();
                }
                setTabletViewState(TabletViewState.VIEW_BUILD_OUTPUT, true);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Saves the file, then runs the action in the embedded terminal, or else in a terminal dialog.
     */
    private boolean execute(CodeFragment.Action action) {
        CodeFragment code = getCurrentFragment();
        // Saved first because the command works on the file on disk, not on the editor's text.
        // Saving also clears the dirty mark, so CodeFragment.setHasErrors reloads the file after
        // gofmt has rewritten it.
        code.save();
        ExecuteFragment embedded = (ExecuteFragment)getFragmentManager().findFragmentByTag("embedded");
        if (embedded != null) {
            // When an embedded terminal is present, every action runs in that same fragment.
            // Otherwise each action opens a new dialog under the "execute" tag, which is the tag
            // the tests look up.
            embedded.runCommand(ExecuteFragment.buildCommand(code.handle.file, action));
        } else {
            ExecuteFragment.newForAction(code.handle.file, action).show(getFragmentManager(), "execute");
        }
        return true;
    }
}
