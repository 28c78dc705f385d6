package com.pridalia.angoide.ui;

import static com.pridalia.angoide.Screens.idleUntil;
import static com.pridalia.angoide.Screens.press;
import static com.pridalia.angoide.Screens.startMain;
import static com.pridalia.angoide.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.Button;

import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.widgets.Terminal;
import com.pridalia.angoide.utils.GoUtils;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static File write(String name, String source) throws Exception {
        File file = new File(GoUtils.getGoDir(), name);
        FileUtils.writeStringToFile(file, source, "UTF-8");
        return file;
    }

    static ExecuteFragment menu(MainActivity main, int item) throws Exception {
        shadowOf(main).clickMenuItem(item);
        idleUntil(() -> true);
        return (ExecuteFragment)main.getFragmentManager().findFragmentByTag("execute");
    }

    static void waitUntilFinished(ExecuteFragment fragment) throws Exception {
        idleUntil(() -> !fragment.runner.isRunning() && !fragment.runner.active.get());
    }

    @Test
    public void runTypesALineAndShowsTheAnswer() throws Exception {
        File file = write("echo.go", "package main\n\nimport \"fmt\"\n\nfunc main() {\n\tvar s string\n"
                + "\tfmt.Scanln(&s)\n\tfmt.Println(\"got\", s)\n}\n");
        MainActivity main = startMain(file);
        ExecuteFragment run = menu(main, R.id.action_run);
        Terminal terminal = (Terminal)run.getView().findViewById(R.id.terminal);
        assertTrue(((Button)run.getView().findViewById(R.id.go)).getText().toString().equals("Stop"));
        type(terminal, "hello");
        press(terminal, KeyEvent.KEYCODE_ENTER);
        waitUntilFinished(run);
        assertEquals("Building and running...\nhello\ngot hello\n", terminal.getText());
    }
}
