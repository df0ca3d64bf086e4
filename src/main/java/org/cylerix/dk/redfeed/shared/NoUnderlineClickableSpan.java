/*
 * Clickable text span that keeps the text's ordinary paint; subclasses supply onClick.
 */
package org.cylerix.dk.redfeed.shared;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public abstract class NoUnderlineClickableSpan extends ClickableSpan {

    public NoUnderlineClickableSpan() {
    }

    public abstract void onClick(View widget);

    /**
     * Empty body skips ClickableSpan's default underline and link color.
     */
    public void updateDrawState(TextPaint ds) {
    }
}
