package com.brinedor.weather.widget.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class TextBitmapFactory {

    /**
     * The bitmap is sized to fit the text exactly. Width is the measured advance and height is
     * descent minus ascent. Adding 0.5 before truncating rounds each to the nearest pixel, so 40.6
     * becomes 41.
     */
    public static Bitmap renderText(Context context, String text, Typeface typeface, float textSize, int color) {

        // Create a paint object with relevant attributes
        TextPaint textPaint = new TextPaint();
        textPaint.setTypeface(typeface);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setColor(color);
        textPaint.setTextAlign(Paint.Align.LEFT);

        // Create the bitmap
        Bitmap bitmap = Bitmap.createBitmap(
                (int) (textPaint.measureText(text) + 0.5f),
                (int) (textPaint.descent() - textPaint.ascent() + 0.5f),
                Bitmap.Config.ARGB_8888
        );

        // Do the drawing
        Canvas canvas = new Canvas(bitmap);
        // The baseline sits the ascent below the top edge, leaving the descent below it for
        // letters such as g and y.
        canvas.drawText(
                text,
                0,
                -textPaint.ascent(),
                textPaint
        );

        return bitmap;

    }

}
