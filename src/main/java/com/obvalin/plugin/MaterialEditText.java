package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An edit text that writes its floating label (else its hint) small above its text once it has
 * text; the hint stands in for it while the field is empty.
 */
public class MaterialEditText extends AppCompatEditText {
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Example: 16px text gives a 12px label.
        labelPaint.setTextSize(getTextSize() * 0.75f);
        // Read once here; later hint color changes do not reach the label.
        labelPaint.setColor(getCurrentHintTextColor());
        // Reserves the label's height above the text so the two never overlap.
        setPadding(getPaddingLeft(), getPaddingTop() + Math.round(labelPaint.getTextSize()), getPaddingRight(), getPaddingBottom());
    }

    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : getHint();
        // Drawn only once the field has text; the hint shows while it is empty.
        if (label != null && length() > 0) {
            // Scroll is added because the canvas scrolls with the text; without it the label would
            // move away. The baseline sits one descent above the padded top, so the label ends
            // where the text area begins.
            canvas.drawText(label.toString(), getScrollX() + getCompoundPaddingLeft(),
                    getScrollY() + getPaddingTop() - labelPaint.descent(), labelPaint);
        }
    }
}
