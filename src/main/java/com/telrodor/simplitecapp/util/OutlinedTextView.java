package com.telrodor.simplitecapp.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView whose text is drawn with a dark outline below the fill. Once a text area is set, the
 * text size is fitted to it: with auto size the text grows or shrinks to fill the area, without it
 * the text only shrinks until it fits.
 */
public class OutlinedTextView extends TextView {

    private int areaWidth = 0;
    private int areaHeight = 0;
    private boolean autoSize = true;

    public OutlinedTextView(Context context) {
        super(context);
    }

    public void setTextAreaSize(int width, int height) {
        areaWidth = width;
        areaHeight = height;
        fitTextSize();
    }

    public void setAutoSizeEnabled(boolean enabled) {
        autoSize = enabled;
    }

    /**
     * The size is fitted when the text is set, so a caller measuring the paint right after sees
     * the fitted size.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        fitTextSize();
    }

    private void fitTextSize() {
        CharSequence text = getText();
        if (areaWidth <= 0 || areaHeight <= 0 || text == null || text.length() == 0)
            return;

        TextPaint paint = new TextPaint(getPaint());
        Rect bounds = new Rect();
        int size = (int) getTextSize();
        if (autoSize)
            size = areaHeight;
        // Steps down one pixel at a time until the text fits the area
        while (size > 1) {
            paint.setTextSize(size);
            paint.getTextBounds(text.toString(), 0, text.length(), bounds);
            if (bounds.width() <= areaWidth && bounds.height() <= areaHeight)
                break;
            size--;
        }
        if (size != (int) getTextSize())
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Layout layout = getLayout();
        if (layout != null) {
            // The outline: the same layout stroked in black, then TextView fills it in its colour
            TextPaint paint = getPaint();
            canvas.save();
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(1.0f, getTextSize() / 10.0f));
            paint.setColor(Color.BLACK);
            layout.draw(canvas);
            canvas.restore();
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(0);
        }
        super.onDraw(canvas);
    }
}
