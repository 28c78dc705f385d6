/*
 * Robolectric tests drive a SourceCodeEditText through three behaviours: syntax colouring after
 * setTextAndRefresh, indentation from the Enter and Tab keys sent through the shared press helper,
 * and a line-number gutter whose width and left padding grow with the line count. Each test builds
 * its own editor on the application context. The tab test writes its preference before it
 * constructs the editor.
 */
package com.pridalia.angoide.ui.widgets;

import static com.pridalia.angoide.Screens.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.pridalia.angoide.utils.SyntaxSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceCodeEditTextTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Finds the first occurrence of word and returns the foreground colour of a SyntaxSpan
     * covering its first character, or 0 when no span covers it, so 0 means uncoloured; the word
     * must occur in the text.
     */
    static int colorAt(Editable text, String word) {
        int at = text.toString().indexOf(word);
        SyntaxSpan[] spans = text.getSpans(at, at + 1, SyntaxSpan.class);
        // Where several spans cover the character, the last one in the returned array decides the
        // colour.
        return spans.length == 0 ? 0 : spans[spans.length - 1].getForegroundColor();
    }

    @Test
    public void highlightingColoursEachKindOfWord() {
        SourceCodeEditText editor = new SourceCodeEditText(context);
        // The source holds two keywords, the builtin len, the number 42, a line comment, a string
        // literal and the plain identifier main, so each kind of word is checked once.
        editor.setTextAndRefresh("package main\n\n// note\nfunc f() int {\n\treturn len(\"abc\") + 42\n}\n");
        Editable text = editor.getText();
        assertEquals(0xff0000ff, colorAt(text, "package"));
        assertEquals(0xff0000ff, colorAt(text, "func"));
        assertEquals(0xffff00ff, colorAt(text, "len"));
        assertEquals(0xffff0000, colorAt(text, "42"));
        assertEquals(0xff0f910f, colorAt(text, "// note"));
        assertEquals(0xff888888, colorAt(text, "\"abc\""));
        // An ordinary identifier gets no span at all, so colorAt falls back to 0.
        assertEquals(0, colorAt(text, "main"));
    }

    @Test
    public void newLineKeepsTheIndentAndTabInsertsTheSetSpaces() {
        // The tab size is stored as the string "2", and commit writes it synchronously before the
        // editor below is created.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("gofmt_tab_size", "2").commit();
        SourceCodeEditText editor = new SourceCodeEditText(context);
        editor.setText("func f() {\n\tif x {");
        // The cursor goes to the end so the key presses act after the open brace.
        editor.setSelection(editor.length());
        press(editor, KeyEvent.KEYCODE_ENTER);
        // Enter copies the previous line's leading tab onto the new line.
        assertEquals("func f() {\n\tif x {\n\t", editor.getText().toString());
        press(editor, KeyEvent.KEYCODE_TAB);
        // Tab inserts two spaces, the stored tab size, rather than a tab character.
        assertEquals("func f() {\n\tif x {\n\t  ", editor.getText().toString());
    }

    @Test
    public void lineNumberGutterWidensWithTheLineCount() {
        SourceCodeEditText editor = new SourceCodeEditText(context);
        // The view is measured and laid out at exactly 480 by 800 so that draw runs against a real
        // layout; lastLineDigits is read only after a draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
        editor.setLayoutParams(new ViewGroup.LayoutParams(480, 800));
        editor.setText("a\nb\nc");
        editor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        editor.layout(0, 0, 480, 800);
        editor.draw(canvas);
        // Three lines give 2, one more than the single digit of the line count.
        assertEquals(2, editor.lastLineDigits);
        int padding = editor.getPaddingLeft();
        // 120 newlines make 121 lines; their three digits give 4, and the left padding grows to
        // fit the wider gutter.
        editor.setText("\n".repeat(120));
        editor.layout(0, 0, 480, 800);
        editor.draw(canvas);
        assertEquals(4, editor.lastLineDigits);
        assertTrue(editor.getPaddingLeft() > padding);
    }
}
