/*
 * Robolectric tests for Terminal, a view where output is appended ahead of an input region that
 * accepts keys only once input is enabled, and Enter hands the typed line to a listener. They
 * check that typing is dropped while input is off, that deletion stops at the end of the output,
 * and that output inserted mid-typing lands before the pending input. They also cover the context
 * menu's copy-all and paste items, and that text and inputStart survive recreation of RunActivity.
 */
package com.pridalia.angoide.ui.widgets;

import static com.pridalia.angoide.Screens.press;
import static com.pridalia.angoide.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.KeyEvent;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.pridalia.angoide.R;
import com.pridalia.angoide.ui.RunActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TerminalTest {
    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void typedLinesGoToTheListenerAndOutputStaysAheadOfThem() {
        Terminal terminal = new Terminal(context);
        List<String> submitted = new ArrayList<>();
        terminal.setOnNewInputSubmittedListener(submitted::add);
        terminal.insertLine("out");
        // Input is still disabled, so the typed characters never reach the text.
        type(terminal, "ignored");
        assertEquals("out\n", terminal.getText());

        terminal.setInputEnabled(true);
        // The back key is not consumed by the terminal even with input enabled.
        assertFalse(terminal.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        type(terminal, "ab");
        press(terminal, KeyEvent.KEYCODE_DEL);
        press(terminal, KeyEvent.KEYCODE_DEL);
        // The third delete would remove the output's newline, but deletion cannot cross into
        // output, so the text stays "out\n".
        press(terminal, KeyEvent.KEYCODE_DEL);
        assertEquals("out\n", terminal.getText());

        type(terminal, "hi");
        // Output arriving while "hi" is pending goes in front of it, keeping the input at the end.
        terminal.insertText("more\n");
        assertEquals("out\nmore\nhi", terminal.getText());
        press(terminal, KeyEvent.KEYCODE_ENTER);
        // After Enter the line counts as output, so Delete cannot remove its newline, and the
        // listener gets "hi" without that newline.
        press(terminal, KeyEvent.KEYCODE_DEL);
        assertEquals("out\nmore\nhi\n", terminal.getText());
        assertEquals(List.of("hi"), submitted);
    }

    @Test
    public void copyAllAndPaste() {
        Terminal terminal = new Terminal(context);
        terminal.insertLine("out");
        ContextMenuBuilder menu = new ContextMenuBuilder(context);
        // Item 0 copies the whole text, trailing newline included, onto the clipboard.
        terminal.onCreateContextMenu(menu, terminal, null);
        assertEquals("Copy all", menu.getItem(0).getTitle().toString());
        menu.performItemAction(menu.getItem(0), 0);
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("out\n", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Item 1, paste, is disabled while input is off; the menu is rebuilt after enabling input
        // because an item's state is read from the menu built at that time.
        assertFalse(menu.getItem(1).isEnabled());
        terminal.setInputEnabled(true);
        menu = new ContextMenuBuilder(context);
        terminal.onCreateContextMenu(menu, terminal, null);
        assertTrue(menu.getItem(1).isEnabled());
        List<String> submitted = new ArrayList<>();
        terminal.setOnNewInputSubmittedListener(submitted::add);
        menu.performItemAction(menu.getItem(1), 0);
        press(terminal, KeyEvent.KEYCODE_ENTER);
        // The pasted clipboard text, trailing newline and all, reaches the listener as one
        // submission after Enter.
        assertEquals(List.of("out\n"), submitted);
    }

    @Test
    public void textSurvivesRotation() {
        // setup takes the activity through creation to resumed, and recreate rebuilds it as a
        // configuration change such as rotation does.
        ActivityController<RunActivity> controller = Robolectric.buildActivity(RunActivity.class).setup();
        ((Terminal)controller.get().findViewById(R.id.terminal)).insertText("kept\n");
        controller.recreate();
        Terminal terminal = (Terminal)controller.get().findViewById(R.id.terminal);
        assertEquals("kept\n", terminal.getText());
        // inputStart is 5, the length of "kept\n", so input resumes right after the restored
        // output.
        assertEquals(5, terminal.inputStart);
    }
}
