/*
 * Draws a scrolling console on a black background and lets the user type one line of input at a
 * time into it. All content lives in the text buffer, and inputStart splits it into fixed output
 * before it and the editable line after it. The soft keyboard sends raw key events because the
 * input type is TYPE_NULL; onKey uses them to append to or trim the editable line, and Enter hands
 * that line to the submit listener. onDraw wraps the buffer into rows, places a block cursor after
 * the last character and records the row count that onMeasure turns into the view's height.
 */
package com.pridalia.angoide.ui.widgets;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.pridalia.angoide.R;
import com.pridalia.angoide.utils.Utils;

public class Terminal extends View implements MenuItem.OnMenuItemClickListener, View.OnCreateContextMenuListener, View.OnKeyListener {
    private Paint textPaint;
    private Paint cursorPaint;
    /**
     * Row pitch in pixels; the text baseline of row n sits at n times this value.
     */
    private float lineHeight;
    /**
     * Width of one monospace cell; onDraw divides the view width by it to get the characters per
     * row.
     */
    private float charWidth;

    /**
     * Output and the user's current input together; everything from inputStart onward is the input
     * not yet submitted.
     */
    public StringBuilder text = new StringBuilder();
    /**
     * Index of the first editable character; typing, deleting and Enter never change anything
     * before it.
     */
    public int inputStart = 0;

    /**
     * Rows counted by the last onDraw plus one spare row; onMeasure derives the desired height
     * from it.
     */
    private int lineCount = 0;

    /**
     * Gates key handling, cursor drawing, showing the keyboard on touch, and the paste menu item.
     */
    private boolean inputEnabled = false;

    /**
     * Reused on every draw, so drawing the cursor allocates nothing.
     */
    private Rect cursorRect = new Rect();

    private OnNewInputSubmittedListener listener;

    public Terminal(Context context) {
        super(context);
        init();
    }

    public Terminal(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Terminal(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setBackgroundColor(getResources().getColor(android.R.color.black));
        setFocusableInTouchMode(true);
        setOnKeyListener(this);

        setLongClickable(true);
        setOnCreateContextMenuListener(this);

        // The preference holds a number as a string, and a non-numeric value makes parseInt throw;
        // it is halved with integer division and used as sp, e.g. "29" gives 14sp.
        int textSize = Integer.parseInt(
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .getString(getContext().getString(R.string.pref_text_size_key),
                                getContext().getString(R.string.pref_text_size_default)));

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.terminal_color));
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize / 2, getResources().getDisplayMetrics()));
        textPaint.setTypeface(Typeface.MONOSPACE);

        charWidth = Utils.getLetterSpacing(textPaint);
        // Rows are spaced at 1.4 times the text height, which leaves a gap between lines.
        lineHeight = (float) (Utils.getTextHeight(textPaint) * 1.4);

        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(R.color.terminal_color));
        cursorPaint.setStyle(Paint.Style.FILL);

        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Acts only on finger lift while input is enabled, then still passes the event to the
        // default handling so the long-press context menu keeps working.
        if (inputEnabled && event.getAction() == MotionEvent.ACTION_UP) {
            requestFocusFromTouch();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

            // Scrolling by the view's full height brings the bottom, where the cursor is, into
            // view.
            if (getParent() instanceof ScrollView) {
                ((ScrollView) getParent()).scrollTo(0, getHeight());
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        BaseInputConnection connection = new BaseInputConnection(this, false);
        outAttrs.actionLabel = null;
        // TYPE_NULL makes the keyboard deliver key events instead of composed text, and onKey
        // handles those events.
        outAttrs.inputType = InputType.TYPE_NULL;
        outAttrs.imeOptions = EditorInfo.IME_NULL;
        return connection;
    }

    @Override
    public boolean onCheckIsTextEditor() {
        // Reporting true lets the soft keyboard attach to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int charsPerLine = (int) (getWidth() / charWidth);
        int lines = 1;
        boolean needWrap;
        int end = 0;
        int realEnd;
        int i = 0;
        int rowEnd;
        int length = text.length();
        // Each pass either consumes one newline, starting a new row, or draws one row of up to
        // charsPerLine characters, cut short at the next newline; end keeps the column after the
        // last drawn character for the cursor. With ten columns and "abc\nde", the first pass
        // draws "abc" on row 1, the newline moves to row 2 with end 0, and the next pass draws
        // "de" with end 2, so the cursor lands in column 2 of row 2.
        while (i < length) {
            if (text.charAt(i) == '\n') {
                lines++;
                i++;
                end = 0;
                continue;
            }
            rowEnd = i + charsPerLine;
            if (rowEnd < length) {
                needWrap = true;
            } else {
                needWrap = false;
                rowEnd = length;
            }
            end = rowEnd - i;
            realEnd = rowEnd;
            for (int j = i; j < rowEnd; j++) {
                if (text.charAt(j) == '\n') {
                    realEnd = j;
                    // The newline itself is left for the next pass, which counts the new row, so
                    // no row is added here.
                    needWrap = false;
                    break;
                }
            }
            canvas.drawText(text, i, realEnd, 0, lineHeight * lines, textPaint);
            // A row cut at charsPerLine continues on the next row.
            lines += needWrap ? 1 : 0;
            i = realEnd;
        }

        if (inputEnabled) {
            // A row filled exactly puts the cursor at the start of the next row.
            if (end == charsPerLine) {
                lines++;
                end = 0;
            }

            cursorRect.left = (int) (end * charWidth);
            cursorRect.right = (int) (cursorRect.left + charWidth);
            // The 3 and 4 pixel insets keep the cursor block inside the row at index lines - 1.
            cursorRect.top = (int) ((lines - 1) * lineHeight + 3);
            cursorRect.bottom = (int) (cursorRect.top + lineHeight - 4);
            canvas.drawRect(cursorRect, cursorPaint);
        }

        int oldLines = lineCount;
        // One spare row below the last; when the count changes, requestLayout makes onMeasure
        // recompute the height.
        lineCount = lines + 1;
        if (oldLines != lineCount) {
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
        // lineCount comes from the last onDraw, so the height follows the drawn content.
        int desiredHeight = (int) Math.ceil(lineHeight * lineCount);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(desiredWidth, widthSize);
        } else {
            //Be whatever you want
            width = desiredWidth;
        }

        //Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(desiredHeight, heightSize);
        } else {
            //Be whatever you want
            height = desiredHeight;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only key-down events while input is enabled are consumed; returning false passes every
        // other event on.
        if (!inputEnabled || event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // The submitted text is everything from inputStart to the end, without the newline
            // added next.
            String input = text.substring(inputStart, text.length());
            text.append('\n');
            // Moving inputStart past the newline turns the submitted line into fixed output before
            // the listener runs, so any output the listener inserts lands after it.
            inputStart = text.length();
            if (listener != null) {
                listener.onInputSubmitted(input);
            }
        } else if (keyCode == KeyEvent.KEYCODE_DEL) {
            // Deletion stops at inputStart, so output and earlier lines can't be erased; in that
            // case the key is not consumed.
            if (inputStart >= text.length()) {
                return false;
            }
            text.setLength(text.length() - 1);
        } else if (event.getUnicodeChar() != 0) {
            // The character from getUnicodeChar is appended at the end of the input.
            text.append((char) event.getUnicodeChar());
        } else {
            // Keys with no character (back, volume, arrows) are left to other handlers.
            return false;
        }
        invalidate();
        return true;
    }

    /**
     * Inserts at inputStart and advances it, so output goes in front of any half-typed input,
     * which stays editable; e.g. "out\nab" with inputStart 4 and insertText("x\n") gives
     * "out\nx\nab" with inputStart 6.
     */
    public final void insertText(String str) {
        text.insert(inputStart, str);
        inputStart += str.length();
        invalidate();
    }

    public final void insertLine(String str) {
        insertText(str + "\n");
    }

    public void setOnNewInputSubmittedListener(OnNewInputSubmittedListener listener) {
        this.listener = listener;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Stores the buffer, inputStart and the superclass state in one Bundle;
        // onRestoreInstanceState reads the same three keys back.
        Bundle out = new Bundle(2);
        out.putCharSequence("text", text);
        out.putInt("uPos", inputStart);
        out.putParcelable("state", super.onSaveInstanceState());
        return out;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        Parcelable superState = null;
        if (state != null) {
            // Casts to Bundle, matching what onSaveInstanceState returns.
            Bundle in = (Bundle) state;
            text = new StringBuilder(in.getCharSequence("text"));
            inputStart = in.getInt("uPos");
            superState = in.getParcelable("state");
        }
        super.onRestoreInstanceState(superState);
    }

    public void setInputEnabled(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        invalidate();
    }

    public String getText() {
        // Returns a snapshot; later edits to the buffer don't change it.
        return text.toString();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste needs a primary clip whose description has the plain-text type.
        boolean canPaste = clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN);

        menu.add(R.string.terminal_copy_all).setOnMenuItemClickListener(this);
        // Copy is always offered; paste is disabled unless plain text is available and input is
        // enabled.
        menu.add(R.string.terminal_paste).setOnMenuItemClickListener(this).setEnabled(canPaste && inputEnabled);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        // Items are told apart by title: the copy title means copy-all, and any other item is
        // treated as paste.
        if (item.getTitle().equals(getResources().getString(R.string.terminal_copy_all))) {
            // Copies the whole buffer, output and input alike.
            clipboard.setPrimaryClip(ClipData.newPlainText(
                    getContext().getString(R.string.terminal_clip_title),
                    text));
        } else {
            ClipData clip = clipboard.getPrimaryClip();
            if (clip != null) {
                // Only the first item of a multi-item clip is pasted.
                ClipData.Item clipItem = clip.getItemAt(0);
                if (clipItem != null) {
                    CharSequence data = clipItem.getText();
                    if (data != null) {
                        // Pasted text joins the line being typed, like typed characters.
                        text.append(data);
                        invalidate();
                    }
                }
            }
        }

        return true;
    }

    public static interface OnNewInputSubmittedListener {
        /**
         * Called from onKey with the submitted line, without its trailing newline.
         */
        void onInputSubmitted(String inputText);
    }
}
