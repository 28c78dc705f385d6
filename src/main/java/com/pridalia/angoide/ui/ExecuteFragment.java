/*
 * Runs one Go toolchain command at a time through a GoRunner, streams the process output into a
 * Terminal widget, and sends lines typed into the terminal to the process's stdin. The fragment
 * can show as a dialog, as an embedded panel, or inside an activity. The factory methods set
 * arguments that onCreate reads. onViewCreated wires the views and starts any preset command
 * through runCommand, which passes this fragment to the runner as its result listener. Output then
 * arrives through onChar and completion through onFinished. The instance is retained: characters
 * that arrive while no view exists are buffered in pendingOutput, and the finished and resumed
 * flags let onResume replay a completion that arrived while the fragment was not resumed.
 */
package com.pridalia.angoide.ui;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.dialog.ConfirmReportCrashDialog;
import com.pridalia.angoide.ui.widgets.Terminal;
import com.pridalia.angoide.utils.GoRunner;
import com.pridalia.angoide.utils.GoUtils;
import com.pridalia.angoide.utils.OutputReader;
import com.pridalia.angoide.utils.ProcessWaiter;
import com.pridalia.angoide.utils.SerializablePair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ExecuteFragment extends DialogFragment implements Terminal.OnNewInputSubmittedListener, GoRunner
        .CommandResultListener {
    private Terminal terminal;
    /**
     * Created in onCreate. runCommand stores the started process, its stdout and stdin streams and
     * the two worker threads on it.
     */
    GoRunner runner;
    /**
     * The tool plus its argument string, which runCommand splits on whitespace. It comes from the
     * "cmd" argument or from the last runCommand call.
     */
    SerializablePair<GoRunner.Tool, String> pendingCommand;

    TextView toolLabel;
    EditText commandInput;
    Button goButton;
    private View statusView;
    View runHintView;
    private ImageButton runHintButton;
    private Button okButton;
    /**
     * True when the fragment's tag is "embedded". This chooses the embedded layout and makes the
     * go button act only as a stop button.
     */
    boolean embedded;

    /**
     * Set by every onFinished call, and passed back in as the failed flag when onResume replays a
     * completion.
     */
    private boolean hasBuildErrors;
    /**
     * Read from the "standalone" argument. In this mode the user types free `go` arguments, and a
     * failed run or build does not open the errors view.
     */
    private boolean standalone;

    /**
     * Holds characters that onChar receives while terminal is null. onViewCreated inserts them
     * into the new terminal and empties the buffer.
     */
    private StringBuilder pendingOutput = new StringBuilder();
    /**
     * Starts true. setRunningState sets it to false, and only a resumed onFinished sets it back to
     * true.
     */
    private boolean finished = true;
    /**
     * onViewCreated resets it to false and onResume sets it to true, so a completion is only
     * replayed on a resume that follows a pause.
     */
    private boolean resumed = false;
    private boolean hidden = false;

    /**
     * Creates a new instance.
     */
    public static ExecuteFragment newStandalone() {
        ExecuteFragment fragment = new ExecuteFragment();
        Bundle arguments = new Bundle(1);
        // No "cmd" argument is set here, so pendingCommand stays null and nothing starts on its
        // own.
        arguments.putSerializable("standalone", true);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Creates an instance that only shows output, and no input controls.
     */
    public static ExecuteFragment newForAction(File sourceFile, CodeFragment.Action action) {
        ExecuteFragment fragment = new ExecuteFragment();
        Bundle arguments = new Bundle(1);
        // For example, RUN on /sdcard/p/a.go stores (GO, "run /sdcard/p/a.go"), which
        // onViewCreated starts right away.
        arguments.putSerializable("cmd", buildCommand(sourceFile, action));
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // The runner, the pending command and the buffered output survive a configuration change,
        // while the views are rebuilt.
        setRetainInstance(true);

        // Built from the application context, which outlives any single activity that the retained
        // fragment is attached to.
        runner = new GoRunner(getActivity().getApplicationContext());

        if (getArguments() != null) {
            standalone = getArguments().getBoolean("standalone", false);
            // Unchecked cast. The value is null when the bundle has no "cmd" entry, as with
            // newStandalone.
            pendingCommand = (SerializablePair<GoRunner.Tool, String>)getArguments().getSerializable("cmd");
        }

        embedded = "embedded".equals(getTag());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        // The embedded tag picks a separate layout. Both layouts must provide every view id that
        // onViewCreated looks up.
        return inflater.inflate(embedded ? R.layout.fragment_run_embedded : R.layout.fragment_run, containerView, false);
    }

    /**
     * Called when the running command finishes.
     */
    @Override
    public final void onFinished(boolean failed) {
        // Lint or gofmt counts as having build errors whenever it printed anything. A failed `go
        // run` or `go build` counts only outside standalone mode. This is computed before the
        // resume check so that onResume() can replay the result later. A command that ends while
        // the view is destroyed has no terminal to read.
        hasBuildErrors = ((pendingCommand != null && terminal != null && !terminal.getText().isEmpty()) &&
                (pendingCommand.first == GoRunner.Tool.GOLINT || pendingCommand.first == GoRunner.Tool.GOFMT)) ||
                (failed && pendingCommand.first == GoRunner.Tool.GO && !standalone &&
                        (pendingCommand.second.trim().startsWith("run") || pendingCommand.second.trim().startsWith("build")));
        // finished stays false here, so the next onResume after a pause calls onFinished again
        // with the stored result.
        if (!isResumed()) {
            //Only update the UI while the fragment is resumed.
            return;
        }
        finished = true;

        if (hasBuildErrors) {
            if (getDialog() != null) {
                // This fragment is being displayed as a DialogFragment
                dismiss();
            }
            // Looks first for an errors pane in the current layout, then for a dialog with the
            // "errors_frag" tag, and only then creates and shows a new dialog. An existing dialog
            // whose window was hidden is shown again.
            ErrorsFragment errors = (ErrorsFragment)getFragmentManager().findFragmentById(R.id.errors_fragment);
            if (errors == null) {
                errors = (ErrorsFragment)getFragmentManager().findFragmentByTag("errors_frag");
                if (errors == null) {
                    errors = ErrorsFragment.newInstance();
                    errors.show(getFragmentManager(), "errors_frag");
                } else {
                    if (errors.getDialog() != null) {
                        errors.getDialog().show();
                    }
                }
            }
            // For `go` the command text starts with "run " or "build ", and for GOFMT with "-w=true ",
            // which is stripped to leave the file path. GOLINT commands hold only the path.
            String path = pendingCommand.second.trim();
            if (pendingCommand.first != GoRunner.Tool.GOLINT) {
                if (path.startsWith("run")) {
                    path = path.replaceFirst("run ", "");
                } else if (pendingCommand.first == GoRunner.Tool.GOFMT) {
                    path = path.replaceFirst("-w=true ", "");
                } else {
                    path = path.replaceFirst("build ", "");
                }
            }
            // The parent directory of the source file, for example /sdcard/p for "run
            // /sdcard/p/a.go", is passed with the whole terminal text to GoUtils.parseErrors.
            File parent = new File(path).getParentFile();
            errors.errors = GoUtils.parseErrors(parent, terminal.getText());
            // A fragment that was just passed to show() is not attached yet, so refresh is only
            // called on one that already has an activity.
            if (errors.getActivity() != null) {
                errors.refresh();
            }
        } else if (getDialog() != null) {
            // With no build errors the dialog can be closed again, which undoes the locks set by
            // setRunningState.
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(true);
        }

        // In standalone mode the stop button turns back into go for the next command. Otherwise
        // the command was fixed, so the button is just disabled.
        if (standalone) {
            goButton.setText(R.string.go);
        } else {
            goButton.setEnabled(false);
        }
        statusView.setVisibility(View.INVISIBLE);
        commandInput.setEnabled(true);
        // Terminal input is turned off because no process is left to read it.
        terminal.setInputEnabled(false);
        okButton.setEnabled(true);
        setCancelable(true);

        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity)getActivity();
            main.invalidateOptionsMenu();
            // On a tablet layout the build output pane is shown when there are errors, and the
            // terminal pane otherwise.
            main.setTabletViewState(hasBuildErrors
                    ? MainActivity.TabletViewState.VIEW_BUILD_OUTPUT
                    : MainActivity.TabletViewState.VIEW_TERMINAL, false);
            main.getCurrentFragment().setHasErrors(hasBuildErrors);
        }

        // Only lint, gofmt and a build that names an output lead to a success toast and a dismiss.
        // A successful `go run` stays open so its output can be read.
        boolean dismiss = false;
        if (!hasBuildErrors) {
            if (pendingCommand.first == GoRunner.Tool.GOLINT) {
                Toast.makeText(getActivity(), "Lint found no issues!", Toast.LENGTH_SHORT).show();
                dismiss = true;
            } else if (pendingCommand.first == GoRunner.Tool.GOFMT) {
                Toast.makeText(getActivity(), "Gofmt finished!", Toast.LENGTH_SHORT).show();
                dismiss = true;
            } else if (pendingCommand.first == GoRunner.Tool.GO && pendingCommand.second.trim().startsWith("build")) {
                // substring(5) drops "build". For "build /sdcard/a.go" this leaves "
                // /sdcard/a.go", and the toast shows " /sdcard/a". For a bare "build" it leaves an
                // empty string, so no toast is shown and the fragment does not dismiss.
                String outputPath = pendingCommand.second.trim().substring(5);
                if (!TextUtils.isEmpty(outputPath)) {
                    if (outputPath.endsWith(".go")) {
                        outputPath = outputPath.substring(0, outputPath.length() - 3);
                    }
                    Toast.makeText(getActivity(), "Build finished. Saved to " + outputPath, Toast.LENGTH_SHORT).show();
                    dismiss = true;
                }
            }
        }

        // The fragment dismisses itself only when a success toast was shown, there were no build
        // errors, it is not standalone, and it is shown as a dialog. Otherwise it stays open and
        // only the soft keyboard is hidden.
        if (dismiss && !hasBuildErrors && !standalone && getDialog() != null) {
            dismiss();
        } else {
            ((InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow
                    (getView().getWindowToken(), 0);
        }
    }

    /**
     * Handles output characters from the running process.
     */
    @Override
    public final void onChar(char message) {
        // terminal is null between onDestroyView and the next onViewCreated. Characters that
        // arrive during that time go to pendingOutput.
        if (terminal != null) {
            // Output goes in just before the user's unfinished input line, and inputStart moves
            // right by one so that typed text stays after the output.
            terminal.text.insert(terminal.inputStart, message);
            terminal.inputStart++;
            terminal.invalidate();
        } else {
            pendingOutput.append(message);
        }
    }

    /**
     * Handles the Terminal input
     */
    @Override
    public final void onInputSubmitted(String message) {
        try {
            // stdin is only set by runCommand, so any submission before the first command is
            // reported as an error.
            if (runner.stdin == null) {
                throw new IOException("No 'go' process currently running.");
            }
            // Each line gets a newline and is flushed at once, so the process can read it without
            // waiting for more input.
            runner.stdin.write(message);
            runner.stdin.newLine();
            runner.stdin.flush();
        } catch (IOException e) {
            Crashlytics.logException(e);
            ConfirmReportCrashDialog.newCancelableInstance("Error writing output: " + e.toString()).show
                    (getFragmentManager(), "confirmreportdlg");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        terminal = (Terminal)view.findViewById(R.id.terminal);
        toolLabel = (TextView)view.findViewById(R.id.tool);
        commandInput = (EditText)view.findViewById(R.id.command);
        statusView = view.findViewById(R.id.status);
        goButton = (Button)view.findViewById(R.id.go);
        runHintView = view.findViewById(R.id.run_hint);
        runHintButton = (ImageButton)view.findViewById(R.id.run_hint_button);
        okButton = (Button)view.findViewById(R.id.ok);

        //If this view was temporarily detached, append any data saved to cache to
        //the terminal text. See: onChar()
        terminal.insertText(pendingOutput.toString());
        // The buffer is emptied so the same output is not inserted again the next time a view is
        // built.
        pendingOutput.setLength(0);

        // The button stays disabled until the command field has text or a process is running (see
        // the TextWatcher below).
        goButton.setEnabled(false);
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When idle and not embedded, the field's text becomes the arguments to the go
                // tool. In every other case the click stops the process and moves the UI to the
                // finished state right away.
                if (!runner.isRunning() && !embedded) {
                    runCommand(new SerializablePair<GoRunner.Tool, String>(GoRunner.Tool.GO, commandInput.getText().toString()));
                } else {
                    if (!runner.stop(false)) {
                        Toast.makeText(getActivity(), "Failed to end process.", Toast.LENGTH_LONG).show();
                    }
                    onFinished(false);
                }
            }
        });

        commandInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Requires non-empty text and GO or IME_NULL (Enter), on key-down. The soft
                // keyboard's Go key comes with a null event.
                if (!TextUtils.isEmpty(v.getText().toString()) && (event == null || event.getAction() == KeyEvent.ACTION_DOWN) && ((actionId == EditorInfo.IME_ACTION_GO)
                        || (actionId == EditorInfo.IME_NULL)) && goButton != null) {
                    goButton.performClick();
                    return true;
                }
                return false;
            }
        });

        // The offline presence icon serves as a clear button at the right end of the command
        // field. Its bounds must be set because setCompoundDrawables uses them as given.
        final Drawable drawable = getResources().getDrawable(android.R.drawable.presence_offline);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        commandInput.setOnTouchListener(new View.OnTouchListener() {
            private boolean pressedOnIcon = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // True when the touch falls in the icon's strip at the right. For example, with
                // width 400, right padding 10 and icon width 32, this means x > 358.
                boolean cancelX = event.getX() > (commandInput.getWidth()
                        - commandInput.getPaddingRight()
                        - drawable.getIntrinsicWidth());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The field is only cleared when both the press and the release land on the
                    // icon. The listener returns false, so the EditText still handles the touch
                    // normally.
                    pressedOnIcon = cancelX;
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (pressedOnIcon && cancelX) {
                        commandInput.setText("");
                        commandInput.setCompoundDrawables(null, null, null, null);
                    }
                }
                return false;
            }
        });

        commandInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence sequence, int startPosition, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int startPosition, int prev, int count) {
                // The clear icon is shown only while there is text. The go button stays enabled
                // while a process runs so it can still stop it.
                boolean empty = commandInput.getText().toString().isEmpty();
                commandInput.setCompoundDrawables(null, null, empty ? null : drawable, null);
                goButton.setEnabled(!empty || runner.isRunning());
            }

            @Override
            public void afterTextChanged(Editable sequence) {
            }
        });

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // As a dialog the fragment dismisses itself. Without a dialog it closes its host
                // activity.
                if (getDialog() != null) {
                    dismiss();
                } else {
                    getActivity().finish();
                }
            }
        });

        terminal.setOnNewInputSubmittedListener(this);

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The hint is hidden if it was dismissed once before, or if a preset command will start at
        // once.
        if (prefs.getBoolean("dismissed_run_hint", false) || pendingCommand != null) {
            runHintView.setVisibility(View.GONE);
        }

        runHintButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving the flag keeps the hint hidden in later views. The animation slides the
                // hint left by its own width over 500 ms, and the listener sets it to GONE once
                // the animation ends.
                prefs.edit().putBoolean("dismissed_run_hint", true).apply();
                TranslateAnimation animation = new TranslateAnimation(0, -runHintView.getWidth(), 0, 0);
                animation.setDuration(500);
                animation.setFillAfter(true);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        runHintView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                runHintView.startAnimation(animation);
                runHintView.setVisibility(View.INVISIBLE);
            }
        });

        if (getDialog() != null) {
            final Dialog dialog = getDialog();
            dialog.setTitle(R.string.terminal);
            dialog.show();
            // The dialog is shown before its window is sized to fill the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (hidden) {
                dialog.hide();
            }
        } else {
            // Outside a dialog and outside RunActivity, only the output is shown: the command row,
            // its divider, the hint and the ok button are all hidden.
            if (!(getActivity() instanceof RunActivity)) {
                runHintView.setVisibility(View.GONE);
                //Should only display output in this case.
                view.findViewById(R.id.command_container).setVisibility(View.GONE);
                view.findViewById(R.id.command_container_line).setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
            }
        }

        if (standalone) {
            toolLabel.setText("go");
        }
        // The command field exists only in standalone mode. Otherwise the tool label shows the
        // fixed command.
        commandInput.setVisibility(standalone ? View.VISIBLE : View.GONE);

        // A preset command starts only when no process is running and runner.active is set. A
        // retained fragment whose process is still running after its view is rebuilt therefore
        // does not start the command a second time.
        if (pendingCommand != null && !runner.isRunning() && runner.active.get()) {
            if (standalone) {
                //Fill in the tool field and command field.
                toolLabel.setText(pendingCommand.first.name().toLowerCase());
                commandInput.setText(pendingCommand.second);
            } else {
                //If this view isn't standalone, then we're operating on a file the user selected (see:
                //newForAction())
                toolLabel.setText(pendingCommand.first.name().toLowerCase() + " " + pendingCommand.second);
            }
            runCommand(pendingCommand);
        }

        // Cleared so that the onResume that follows building this view does not replay onFinished.
        resumed = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the current command text under "cmd" in the default preferences. commit() writes
        // it synchronously.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("cmd", commandInput.getText().toString()).commit();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Replays a completion that arrived while the fragment was paused. Otherwise, if a process
        // is still running, it restores the running-state UI on the fresh views.
        if (!finished && resumed) {
            onFinished(hasBuildErrors);
        } else if (runner.isRunning()) {
            setRunningState();
        }
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            //DialogFragment w/ RetainInstance workaround.
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();

        // Drops the references to the destroyed views so the retained instance does not keep them.
        // From here on, onChar buffers its output.
        terminal = null;
        toolLabel = null;
        commandInput = null;
        goButton = null;
        statusView = null;
        runHintView = null;
        runHintButton = null;
        okButton = null;
    }

    /**
     * Generates a command based on the provided Action (to run, to build, to lint, etc)
     */
    static SerializablePair<GoRunner.Tool, String> buildCommand(File sourceFile, CodeFragment.Action action) {
        SerializablePair<GoRunner.Tool, String> execution;
        switch (action) {
            case RUN:
                // The path is absolute, so onFinished can later strip the prefix and take its
                // parent directory.
                execution = new SerializablePair<GoRunner.Tool, String>(GoRunner.Tool.GO, "run " + sourceFile.getAbsolutePath());
                break;
            case BUILD:
                execution = new SerializablePair<GoRunner.Tool, String>(GoRunner.Tool.GO, "build " + sourceFile.getAbsolutePath());
                break;
            case GOLINT:
                execution = new SerializablePair<GoRunner.Tool, String>(GoRunner.Tool.GOLINT, sourceFile.getAbsolutePath());
                break;
            case GOFMT:
                execution = new SerializablePair<GoRunner.Tool, String>(GoRunner.Tool.GOFMT, "-w=true " + sourceFile.getAbsolutePath());
                break;
            default:
                // Any Action besides these four cannot be mapped to a command.
                throw new IllegalArgumentException("Unhandled action in ExecuteFragment: " + action);
        }
        return execution;
    }

    public final void runCommand(SerializablePair<GoRunner.Tool, String> pendingCommand) {
        // Only one process runs per runner, so a call made while one is running is ignored.
        if (runner.isRunning()) {
            return;
        }
        this.pendingCommand = pendingCommand;

        setRunningState();
        // Clears the earlier output and puts the input start back at the beginning of the
        // terminal.
        terminal.text.setLength(0);
        terminal.inputStart = 0;
        terminal.invalidate();

        if (pendingCommand.first == GoRunner.Tool.GO) {
            if (pendingCommand.second.trim().startsWith("run")) {
                terminal.insertLine("Building and running...");
            } else if (pendingCommand.second.trim().startsWith("build")) {
                terminal.insertLine("Building...");
            }
        }
        try {
            // The listener is set before the process starts, so its first output already reaches
            // this fragment.
            runner.resultListener = this;
            // The argument string is split on runs of whitespace, for example "run /sdcard/a.go"
            // becomes ["run", "/sdcard/a.go"], so a path that contains spaces ends up as several
            // arguments.
            runner.process = runner.start(pendingCommand.first, pendingCommand.second.split("\\s+"));
            runner.stdout = new BufferedReader(new InputStreamReader(runner.process.getInputStream()));
            runner.stdin = new BufferedWriter(new OutputStreamWriter(runner.process.getOutputStream()));
            // The stream fields are assigned before the reader and waiter threads are built from
            // the runner and started.
            runner.outputThread = new OutputReader(runner);
            runner.waitThread = new ProcessWaiter(runner);
            runner.outputThread.start();
            runner.waitThread.start();
        } catch (IOException ex) {
            Crashlytics.logException(ex);
            ConfirmReportCrashDialog.newCancelableInstance("Failed to start process: " + ex.toString()).show(getFragmentManager
                    (), "confirmreportdlg");
            // onFinished runs while pendingCommand is still set, so its tool checks can work, and
            // it moves the UI back to idle. The command is cleared afterwards.
            onFinished(false);
            this.pendingCommand = null;
        }
    }

    private void setRunningState() {
        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity)getActivity();
            // Dismisses a leftover errors dialog from the previous run and switches a tablet
            // layout to the terminal pane.
            ErrorsFragment errors = (ErrorsFragment)main.getFragmentManager().findFragmentByTag("errors_frag");
            if (errors != null) {
                errors.dismiss();
            }
            main.invalidateOptionsMenu();
            main.setTabletViewState(MainActivity.TabletViewState.VIEW_TERMINAL, false);
        }
        finished = false;
        terminal.setInputEnabled(true);
        commandInput.setEnabled(false);
        goButton.setText(R.string.stop);
        goButton.setEnabled(true);
        statusView.setVisibility(View.VISIBLE);
        okButton.setEnabled(false);
        // Cancelling is blocked while the process runs. onFinished lifts this block.
        setCancelable(false);
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
            getDialog().setCancelable(false);
        }
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Copies the flag into RunActivity's cancelable field when hosted there, so the activity
        // can act on it too.
        if (getActivity() instanceof RunActivity) {
            ((RunActivity)getActivity()).cancelable = cancelable;
        }
    }
}
