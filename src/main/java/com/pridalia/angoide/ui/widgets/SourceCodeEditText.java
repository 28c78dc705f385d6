/*
 * An EditText for Go source with a line-number gutter, a dashed right-margin guide, a tinted bar
 * on the cursor's line, spaces for the Tab key, carry-over of leading whitespace to a new line,
 * and regex-based colour spans. init reads every setting from the default shared preferences and
 * attaches the TextWatcher. On each edit the watcher cancels and re-posts highlightRunnable 750 ms
 * ahead, so highlighting runs once typing pauses. highlightRunnable removes the old SyntaxSpans
 * and applies highlightRules in order. onDraw widens the left padding to fit the line-number
 * digits and counts wrapped visual lines, so numbers follow logical lines.
 */
package com.pridalia.angoide.ui.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.google.common.collect.ImmutableList;
import com.pridalia.angoide.R;
import com.pridalia.angoide.utils.SyntaxSpan;
import com.pridalia.angoide.utils.Triplet;
import com.pridalia.angoide.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class SourceCodeEditText extends EditText implements View.OnKeyListener {
  private static final int selectionColor = Color.argb(80, 164, 198, 57);
  /**
   * Non-greedy, and `.` does not cross newlines, so a string is matched only within one line.
   */
  public static final Pattern stringPattern = Pattern.compile("\"(.*?)\"|'(.*?)'");
  public static final Pattern commentPattern = Pattern.compile("/\\*(?:.|[\\n\\r])*?\\*/|//.*");
  public static final Pattern keywordPattern = Pattern.compile(
         "\\b(package|import|var|const|type|struct|interface|defer|go|goto|return|" +
         "break|continue|fallthrough|if|else|switch|select|case|default|for|range|" +
         "chan|map|bool|string|error|int|int8|int16|int32|int64|rune|byte|uint|uint8|" +
         "uint16|uint32|uint64|uintptr|float32|float64|complex64|complex128|func)\\b");
  public static final Pattern builtinPattern = Pattern.compile(
         "\\b(append|cap|close|complex|copy|delete|imag|len|make|new|panic|print|" +
         "println|real|recover|iota|true|false|nil)\\b");
  /**
   * Integers or decimals such as "42", "3.14" or ".5", bounded by word boundaries.
   */
  public static final Pattern numberPattern = Pattern.compile("\\b(\\d*[.]?\\d+)\\b");
  public static final Pattern operatorPattern = Pattern.compile(
          "(\\{|\\}|\\(|\\)|<|>|\\-|\\+|\\*|/|\\||&|^|%|=|!|[|])");
  /**
   * Applied in this order, and each match adds its own span, so text matching several rules (such
   * as a keyword inside a string) carries several SyntaxSpans. The boolean goes to SyntaxSpan as
   * is; it is true only for the keyword and builtin rules.
   */
  public static final ImmutableList<Triplet<Pattern, Integer, Boolean>> highlightRules =
          ImmutableList.of(
          Triplet.of(keywordPattern, Color.BLUE, true),
          Triplet.of(builtinPattern, Color.MAGENTA, true),
          Triplet.of(numberPattern, Color.RED, false),
          Triplet.of(commentPattern, Color.rgb(15, 145, 15), false),
          Triplet.of(stringPattern, Color.GRAY, false)
    );

  public boolean syntaxHighlighting;
  boolean autoIndent;
  private final Paint lineNumberPaint = new Paint();
  private final Paint marginPaint = new Paint();
  private final Paint selectionPaint = new Paint();
  private float digitWidth;
  private float lineNumberBaseline;
  Handler handler = new Handler();
  private TextWatcher watcher = new TextWatcher() {
    boolean textInserted;

    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Records whether the edit added characters, so deletions never trigger auto-indent.
      textInserted = count > before;
    }

    public void afterTextChanged(Editable s) {
      handler.removeCallbacks(highlightRunnable);
      // getSelectionStart() - 1 is the character just before the cursor.
      int pos = getSelectionStart() - 1; // last inserted pos
      // Indents only when a newline was just typed after a character other than a newline, and the
      // new line is empty (end of text, or another newline follows). For example, "\tfoo" plus
      // Enter gives "\tfoo\n", so "\t" is inserted at the cursor.
      if (autoIndent && textInserted && s.length() > 0 && pos >= 0 && s.charAt(pos) == '\n' &&
              (pos == 0 || s.charAt(pos-1) != '\n') &&
              (pos + 1 == s.length() || s.charAt(pos+1) == '\n')) {
        // find previous line start
        while (--pos >= 0 && s.charAt(pos) != '\n');
        // The loop leaves pos at the previous newline or at -1, so the increment lands on the
        // first character of the line that was just finished.
        ++pos;
        StringBuilder stringBuilder = new StringBuilder(0);
        char c;
        // The scan stops at the newline just typed at the latest, so it cannot run past the text.
        while (Character.isWhitespace(c = s.charAt(pos)) && c != '\n') {
          stringBuilder.append(s.charAt(pos++));
        }
        if(stringBuilder.length() > 0) {
          int cursor = getSelectionStart();
          // The insert re-enters this watcher; whether or not the cursor moved with it, the indent
          // check no longer matches, so indentation is not applied twice.
          s.insert(cursor, stringBuilder.toString());
          setSelection(cursor + stringBuilder.length());
        }
      }

      if(syntaxHighlighting) {
        // A 750 ms debounce: each edit cancels the pending run above and schedules a new one.
        handler.postDelayed(highlightRunnable, 750);
      }
    }
  };
  /**
   * -1 means init has not run yet. The check below attaches the watcher once and captures the
   * padding before the gutter widens it.
   */
  private int basePaddingLeft = -1;
  public int lastLineDigits = -1;
  /**
   * Visual lines counted in the last onDraw that continue a wrapped logical line.
   */
  private int wrappedLines = 0;
  private int tabSize = 1;
  private int lineLength;

  public SourceCodeEditText(Context context) {
    super(context);
    init();
  }

  public SourceCodeEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public SourceCodeEditText(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  public final void init() {
    setFreezesText(true); // Instructs the TextView to freeze instead of clearing the text when Activity is frozen.
    setGravity(android.view.Gravity.TOP | android.view.Gravity.LEFT);
    setInputType(EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS | EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE);
    setSingleLine(false);
    setTypeface(Typeface.MONOSPACE);
    setVerticalFadingEdgeEnabled(true);
    setBackgroundColor(Color.TRANSPARENT);
    setOnKeyListener(this);

    SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(getContext());
    int textSize = Integer.parseInt(sharedPreferences.getString(
            getContext().getString(R.string.pref_text_size_key),
            getContext().getString(R.string.pref_text_size_default)));
    autoIndent = sharedPreferences.getBoolean(
            getContext().getString(R.string.pref_enable_auto_indent_key),
            getContext().getResources().getBoolean(R.bool.pref_enable_auto_indent_default));
    syntaxHighlighting = sharedPreferences.getBoolean(
            getContext().getString(R.string.pref_enable_syntax_highlighting_key),
            getContext().getResources().getBoolean(R.bool.pref_enable_syntax_highlighting_default));
    tabSize = Integer.parseInt(sharedPreferences.getString(
            getContext().getString(R.string.pref_gofmt_tab_size_key),
            getContext().getResources().getString(R.string.pref_gofmt_tab_size_default)));
    lineLength = Integer.parseInt(sharedPreferences.getString(
            getContext().getString(R.string.pref_line_length_key),
            getContext().getString(R.string.pref_line_length_default)));

    // The preference value is halved with integer division, for example "28" becomes 14sp.
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize/2);

    lineNumberPaint.setTextAlign(Paint.Align.RIGHT);
    lineNumberPaint.setColor(Color.GRAY);
    lineNumberPaint.setTextSize(getTextSize() * .75f);

    marginPaint.setColor(Color.LTGRAY);
    marginPaint.setStyle(Paint.Style.STROKE);
    marginPaint.setStrokeWidth(1);
    marginPaint.setPathEffect(new DashPathEffect(new float[] { 3, 6 }, 0));

    selectionPaint.setColor(selectionColor);
    selectionPaint.setStyle(Paint.Style.FILL);

    digitWidth = lineNumberPaint.measureText("9"); // worst case
    // Half the height difference between text and line numbers, used to shift the smaller numbers
    // toward the middle of each row.
    lineNumberBaseline = (int)((getTextSize() - lineNumberPaint.getTextSize()) / 2f);

    if (basePaddingLeft < 0) {
      addTextChangedListener(watcher);
      basePaddingLeft = getPaddingLeft();
    }

    postInvalidate();
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean handled = false;
    // Only the key-down inserts: the key-up of the same press comes here too.
    if (keyCode == KeyEvent.KEYCODE_TAB && event.getAction() == KeyEvent.ACTION_DOWN) {
      int pos = getSelectionStart();
      // Inserts tabSize spaces; the field's value of 1 is replaced by the preference in init.
      getText().insert(pos, StringUtils.repeat(' ', tabSize));
      handled = true;
    }
    return handled;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    final int numberOfLines = getLineCount();
    // Uses wrappedLines from the previous draw. For example, 120 visual lines with 20 wrapped give
    // 100 logical lines, which is 3 digits plus 1, so 4.
    int digits = Utils.countDigits(numberOfLines - wrappedLines) + 1;

    if(lastLineDigits != digits) {
      // Padding grows to digits+1 digit widths, and only when the digit count changes, which
      // avoids a relayout on every draw.
      setPadding((int)(basePaddingLeft + digitWidth * (digits+1)), getPaddingTop(),
              getPaddingRight(), getPaddingBottom());
      lastLineDigits = digits;
    }

    super.onDraw(canvas);

    wrappedLines = 0;
    // Numbers are drawn only for rows that fit in the view height.
    final int maxLines = Math.min(numberOfLines, getHeight() / getLineHeight());
    int dx = (int) (digits * digitWidth) + 5;
    int textViewLeftPadding = dx + 5;
    boolean lineWasWrapped = false;

    // dy is the 1-based visual row; a row that continues a wrapped line gets no number, and dy -
    // wrappedLines gives the logical line number.
    for (int dy = 1; dy <= maxLines; ++dy) {
      if(!lineWasWrapped) {
        canvas.drawText("" + (dy-wrappedLines), dx, getLineHeight() * dy +
                lineNumberBaseline, lineNumberPaint);
      }
      try {
        // Layout line dy (0-based) is the row after the current one; if the character before its
        // start is not a newline, that row is a wrap continuation. An out-of-range lookup is
        // caught and leaves the flag unchanged.
        if (getText().length() > 0 &&
                getText().charAt(getLayout().getLineStart(dy) - 1) != '\n')
        {
          lineWasWrapped = true;
          wrappedLines++;
        } else {
          lineWasWrapped = false;
        }
      } catch (IndexOutOfBoundsException ignored) {

      }
    }
    canvas.drawLine(textViewLeftPadding, 0, textViewLeftPadding, getHeight(), lineNumberPaint);

    if(lineLength > 0) {
      // The guide sits at lineLength character widths from the left; a lineLength of 0 or less
      // turns it off.
      canvas.drawLine((int)(lineLength * Utils.getLetterSpacing(getPaint())),
              0,
              (int)(lineLength * Utils.getLetterSpacing(getPaint())),
              getHeight(),
              marginPaint);
    }

    if(getSelectionStart() >= 0) {
      int paddingTop = 5*getPaddingTop()/4;
      // The full-width bar covers the row of the line that contains the selection start.
      int top = paddingTop + getLayout().getLineForOffset(getSelectionStart()) * getLineHeight();
      int bottom = top + getLineHeight();
      canvas.drawRect(0, top, getWidth(), bottom, selectionPaint);
    }

    if(numberOfLines != Utils.countDigits(numberOfLines - wrappedLines) + 1)
      invalidate();
  }

  public final void clearSpans() {
    Editable text = getText();
    // Only SyntaxSpans are removed, so other spans on the text stay.
    SyntaxSpan[] oldSpans = text.getSpans(0, text.length(), SyntaxSpan.class);
    for(SyntaxSpan oldSpan: oldSpans)
      text.removeSpan(oldSpan);
  }

  public Runnable highlightRunnable = new Runnable() {
    @Override
    public void run() {
      // Checked again at run time, because the flag can change between posting and running.
      if(syntaxHighlighting) {
        Editable text = getText();
        clearSpans();
        for(Triplet<Pattern, Integer, Boolean> rule: highlightRules) {
          Matcher m = rule.first.matcher(text);
          while(m.find()) {
            text.setSpan(new SyntaxSpan(rule.second, rule.third),
                    m.start(), m.end(), Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
          }
        }
      }
    }
  };

  public void setTextAndRefresh(CharSequence text) {
    setText(text);
    // Highlights at once instead of waiting; setText also fires the watcher, which schedules one
    // more run 750 ms later.
    if(syntaxHighlighting)
      highlightRunnable.run();
  }
}
