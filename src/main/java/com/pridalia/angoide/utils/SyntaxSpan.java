/*
 * A text colour span that also turns fake bold on or off for the text it covers, using the flag
 * given at construction.
 */
package com.pridalia.angoide.utils;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

public class SyntaxSpan extends ForegroundColorSpan {
    private final boolean bold;

    public SyntaxSpan(int foregroundColor, boolean bold) {
        super(foregroundColor);
        this.bold = bold;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setFakeBoldText(bold);
    }
}
