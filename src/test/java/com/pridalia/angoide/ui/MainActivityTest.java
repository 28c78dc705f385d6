/*
 * Drives MainActivity end to end under Robolectric with the installed Go tools. Each test writes a
 * Go source into the Go folder, opens it through a VIEW intent, picks a menu item and waits for
 * the command's runner to report its end. The helpers build on one another: menu clicks an item
 * and fetches the ExecuteFragment dialog by its tag, waitUntilFinished polls until the runner
 * drops its listener, and errorsAfter combines the two and returns the retained ErrorsFragment.
 * The tests check the terminal text, toasts, the title's dirty mark, the errors list and its
 * cursor jump, a rotation and the large-screen panes.
 */
package com.pridalia.angoide.ui;

import static com.pridalia.angoide.Screens.idleUntil;
import static com.pridalia.angoide.Screens.launchMain;
import static com.pridalia.angoide.Screens.press;
import static com.pridalia.angoide.Screens.startMain;
import static com.pridalia.angoide.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.widgets.Terminal;
import com.pridalia.angoide.utils.GoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Overwrites any earlier file of that name, so each test starts from its own source.
     */
    static File write(String name, String source) throws Exception {
        File file = new File(GoUtils.getGoDir(), name);
        FileUtils.writeStringToFile(file, source, "UTF-8");
        return file;
    }

    static ExecuteFragment menu(MainActivity main, int item) throws Exception {
        shadowOf(main).clickMenuItem(item);
        // The menu item adds the dialog with a commit that is applied only when pending
        // transactions run; without this call, findFragmentByTag would still return null.
        main.getFragmentManager().executePendingTransactions();
        // Null on the large-screen layout, where actions go to the embedded terminal instead.
        return (ExecuteFragment)main.getFragmentManager().findFragmentByTag("execute");
    }

    static void waitUntilFinished(ExecuteFragment fragment) throws Exception {
        // The runner lets go of its listener once it has told it that the command ended.
        idleUntil(() -> fragment.runner.resultListener == null);
    }

    /**
     * Only for the phone layout, because it waits on the dialog that menu returns.
     */
    static ErrorsFragment errorsAfter(MainActivity main, int item) throws Exception {
        waitUntilFinished(menu(main, item));
        return (ErrorsFragment)main.getFragmentManager().findFragmentByTag("errors_frag");
    }

    @Test
    public void runTypesALineAndShowsTheAnswer() throws Exception {
        File file = write("echo.go", "package main\n\nimport (\n\t\"bufio\"\n\t\"fmt\"\n\t\"os\"\n)\n\n"
                + "func main() {\n\tin := bufio.NewScanner(os.Stdin)\n\tfor in.Scan() {\n"
                + "\t\tfmt.Println(\"got\", in.Text())\n\t}\n}\n");
        MainActivity main = startMain(file);
        ExecuteFragment run = menu(main, R.id.action_run);
        Terminal terminal = (Terminal)run.getView().findViewById(R.id.terminal);
        // The program echoes each stdin line with a "got" prefix, so the terminal shows the typed
        // "hello" line and then the answer.
        type(terminal, "hello");
        press(terminal, KeyEvent.KEYCODE_ENTER);
        idleUntil(() -> terminal.getText().endsWith("got hello\n"));
        assertEquals("Building and running...\nhello\ngot hello\n", terminal.getText());

        // While a command runs, the go button reads Stop. Clicking it ends the process, and once
        // the runner reports the end the button stays disabled.
        Button stop = (Button)run.getView().findViewById(R.id.go);
        assertEquals("Stop", stop.getText().toString());
        stop.performClick();
        waitUntilFinished(run);
        assertFalse(stop.isEnabled());
    }

    @Test
    public void aRunThatEndsAfterItsScreenHasGoneEndsQuietly() throws Exception {
        File file = write("sleep.go", "package main\n\nimport \"time\"\n\nfunc main() {\n\ttime.Sleep(time.Second)\n}\n");
        ActivityController<MainActivity> controller = launchMain(file);
        ExecuteFragment run = menu(controller.get(), R.id.action_run);
        // The activity is destroyed while the program still sleeps for its one second, so the end
        // arrives with no screen. The test passes if the runner releases its listener without an
        // exception.
        controller.pause().stop().destroy();
        waitUntilFinished(run);
    }

    @Test
    public void stoppingAPrintingProgramLeavesNothingToFailAfterIt() throws Exception {
        // It keeps every core busy and prints a line every 100 ms. On a busy machine the stopped
        // process's waiter only now and then stops it again, so it is stopped twenty times. Each
        // waiter ends.
        File file = write("busy.go", "package main\n\nimport (\n\t\"fmt\"\n\t\"runtime\"\n\t\"time\"\n)\n\n"
                + "func main() {\n\tfor i := 0; i < runtime.NumCPU(); i++ {\n\t\tgo func() {\n\t\t\tfor {\n\t\t\t}\n\t\t}()\n\t}\n"
                + "\tfor {\n\t\tfmt.Println(\"tick\")\n\t\ttime.Sleep(100 * time.Millisecond)\n\t}\n}\n");
        MainActivity main = startMain(file);
        List<Thread> waiters = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            ExecuteFragment run = menu(main, R.id.action_run);
            Terminal terminal = (Terminal)run.getView().findViewById(R.id.terminal);
            idleUntil(() -> terminal.getText().contains("tick"));
            // The waiter thread is taken before Stop is clicked, so it can be joined after all
            // twenty runs.
            waiters.add(run.runner.waitThread);
            run.getView().findViewById(R.id.go).performClick();
            // The waiter wakes some 50 ms after the process ends.
            long end = System.currentTimeMillis() + 200;
            idleUntil(() -> System.currentTimeMillis() > end);
            // Closes this run's screen before the next menu click opens another run under the same
            // tag.
            run.getView().findViewById(R.id.ok).performClick();
        }
        for (Thread waiter : waiters) {
            // Each join waits at most 5 s; a waiter still alive after that fails the test.
            waiter.join(5000);
            assertFalse(waiter.isAlive());
        }
    }

    @Test
    public void firstStartInstallsGoOnceAndOpensMainGo() throws Exception {
        MainActivity main = startMain(null);
        // The install toast and the recorded installed version must agree, and needsUpdate must
        // then be false.
        assertEquals("Go 1.19 is installed.", ShadowToast.getTextOfLatestToast());
        assertEquals("1.19", GoUtils.getInstalledVersion(main));
        assertFalse(GoUtils.needsUpdate(main));
        // The title is the tab label: the bare file name while the file is clean, and with a
        // leading asterisk once it is edited.
        assertEquals("main.go", main.getTitle().toString());

        EditText editor = (EditText)main.findViewById(R.id.editor);
        // The text watcher fires on this edit and marks the file dirty.
        editor.setText("package main\n");
        assertEquals("*main.go", main.getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_save);
        assertEquals("main.go", main.getTitle().toString());
        assertEquals("package main\n", FileUtils.readFileToString(new File(GoUtils.getGoDir(), "main.go"), "UTF-8"));

        // A second launch must find no update pending, so there is no install dialog, and it must
        // load the saved main.go from disk.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(again.getFragmentManager().findFragmentByTag("unpack"));
        assertEquals("package main\n", ((EditText)again.findViewById(R.id.editor)).getText().toString());
    }

    @Test
    public void buildPutsTheBinaryBesideTheSource() throws Exception {
        File file = write("hello.go", "package main\n\nfunc main() {\n}\n");
        MainActivity main = startMain(file);
        waitUntilFinished(menu(main, R.id.action_build));
        assertTrue(new File(file.getParentFile(), "hello").canExecute());
        assertEquals("Build finished. Saved to  " + file.getPath().replace(".go", ""),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buildErrorsAreListedAndLeadToTheirLine() throws Exception {
        File file = write("bad.go", "package main\n\nfunc main() {\n\tx := 1\n\ty = 2\n}\n");
        MainActivity main = startMain(file);
        ErrorsFragment errors = errorsAfter(main, R.id.action_build);
        ListView list = (ListView)errors.getView();
        assertEquals(2, list.getCount());
        assertTrue(list.getItemAtPosition(0).toString().startsWith("bad.go:4:2: "));
        assertEquals("bad.go:5:2: undefined: y", list.getItemAtPosition(1).toString());

        list.performItemClick(null, 1, 0);
        EditText editor = (EditText)main.findViewById(R.id.editor);
        assertEquals(editor.getText().toString().indexOf("y = 2"), editor.getSelectionStart());
        // Choosing a row dismisses the dialog, but ErrorsFragment.onDismiss keeps the fragment, so
        // the Errors item can show the same dialog again below.
        assertFalse(errors.getDialog().isShowing());

        // A RoboMenu is filled by hand because onPrepareOptionsMenu decides the item's visibility
        // from the CodeFragment's hasErrors.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_errors).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_errors);
        assertTrue(errors.getDialog().isShowing());
    }

    @Test
    public void buildErrorsAndTheErrorsItemOutliveARotation() throws Exception {
        File file = write("undeclared.go", "package main\n\nfunc main() {\n\tq = 1\n}\n");
        ActivityController<MainActivity> controller = launchMain(file);
        errorsAfter(controller.get(), R.id.action_build);
        // recreate destroys and rebuilds the activity. Both fragments are retained, so the errors
        // list and hasErrors survive while their views are rebuilt.
        MainActivity main = controller.recreate().get();

        ErrorsFragment errors = (ErrorsFragment)main.getFragmentManager().findFragmentByTag("errors_frag");
        assertEquals("undeclared.go:4:2: undefined: q", ((ListView)errors.getView()).getItemAtPosition(0).toString());
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_errors).isVisible());
    }

    @Test
    public void lintListsFindingsOrSaysThereAreNone() throws Exception {
        File file = write("lib.go", "package lib\n\nfunc Exported() {}\n");
        MainActivity main = startMain(file);
        assertEquals("lib.go:3:1: exported function Exported should have comment or be unexported",
                ((ListView)errorsAfter(main, R.id.action_lint).getView()).getItemAtPosition(0).toString());

        EditText editor = (EditText)main.findViewById(R.id.editor);
        // The edit is not saved here; execute saves before linting, so the second lint sees the
        // comment.
        editor.setText("package lib\n\n// Exported is documented.\nfunc Exported() {}\n");
        waitUntilFinished(menu(main, R.id.action_lint));
        assertEquals("Lint found no issues!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void gofmtRewritesTheFileAndTheEditorShowsIt() throws Exception {
        // Badly spaced source that gofmt rewrites in place. execute saves first, which clears the
        // dirty mark, so setHasErrors reloads the editor from the rewritten file and the title
        // keeps no asterisk.
        File file = write("fmt.go", "package main\nfunc  main( ) {\nx:=1\n_ = x}\n");
        MainActivity main = startMain(file);
        waitUntilFinished(menu(main, R.id.action_gofmt));
        String formatted = "package main\n\nfunc main() {\n\tx := 1\n\t_ = x\n}\n";
        assertEquals("Gofmt finished!", ShadowToast.getTextOfLatestToast());
        assertEquals(formatted, ((EditText)main.findViewById(R.id.editor)).getText().toString());
        assertEquals("fmt.go", main.getTitle().toString());
    }

    /**
     * sw600dp selects the large-screen layout with the embedded terminal and the errors pane, so
     * no execute dialog appears and menu() is not used.
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void largeScreenRunsInTheEmbeddedTerminalAndSwitchesToErrors() throws Exception {
        File file = write("hi.go", "package main\n\nfunc main() {\n\tprintln(\"hi\")\n}\n");
        MainActivity main = startMain(file);
        ExecuteFragment embedded = (ExecuteFragment)main.getFragmentManager().findFragmentByTag("embedded");
        shadowOf(main).clickMenuItem(R.id.action_run);
        // Both commands run in the one embedded fragment, so it is found once before the first
        // click and waited on each time.
        waitUntilFinished(embedded);
        assertEquals("Building and running...\nhi\n",
                ((Terminal)embedded.getView().findViewById(R.id.terminal)).getText());
        assertEquals(View.VISIBLE, main.findViewById(R.id.terminal_pane).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.errors_fragment).getVisibility());

        ((EditText)main.findViewById(R.id.editor)).setText("package main\n\nfunc main() {\n\ty = 1\n}\n");
        shadowOf(main).clickMenuItem(R.id.action_build);
        waitUntilFinished(embedded);
        ListView errors = (ListView)main.findViewById(R.id.errors_fragment);
        // The errors pane is the ListView itself, so its rows are read straight from the view
        // found by id. After the failing build it is visible and the terminal pane is hidden.
        assertEquals(View.VISIBLE, errors.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.terminal_pane).getVisibility());
        assertEquals("hi.go:4:2: undefined: y", errors.getItemAtPosition(0).toString());
    }
}
