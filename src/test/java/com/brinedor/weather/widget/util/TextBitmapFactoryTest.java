/*
 * Checks that TextBitmapFactory.renderText sizes its bitmap to the text as measured in the Roboto
 * Light asset font and keeps the parts of the glyphs below the baseline. Native graphics mode
 * supplies real font metrics and pixels to compare.
 */
package com.brinedor.weather.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextPaint;

import com.brinedor.weather.widget.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextBitmapFactoryTest {

    @Test
    public void bitmapIsSizedToTheTextInTheAssetFontAndHoldsItsDescenders() {
        assertNotNull(TextStyleProvider.getRobotoLight());
        TextPaint paint = new TextPaint();
        paint.setTypeface(TextStyleProvider.getRobotoLight());
        paint.setTextSize(40);
        Bitmap bitmap = TextBitmapFactory.renderText(App.getContext(), "23°", TextStyleProvider.getRobotoLight(), 40, Color.WHITE);
        // Width is the measured advance rounded half up, so 52.6 px gives 53; height is descent
        // minus the negative ascent, rounded the same way.
        assertEquals((int) (paint.measureText("23°") + 0.5f), bitmap.getWidth());
        assertEquals((int) (paint.descent() - paint.ascent() + 0.5f), bitmap.getHeight());
        Bitmap longer = TextBitmapFactory.renderText(App.getContext(), "-23°", TextStyleProvider.getRobotoLight(), 40, Color.WHITE);
        // The minus sign widens the bitmap, but the height stays the same because it comes from
        // the font metrics.
        assertTrue(longer.getWidth() > bitmap.getWidth());
        assertEquals(bitmap.getHeight(), longer.getHeight());
        Rect bounds = new Rect();
        paint.getTextBounds("Tuesday", 0, 7, bounds);
        Bitmap day = TextBitmapFactory.renderText(App.getContext(), "Tuesday", TextStyleProvider.getRobotoLight(), 40, Color.WHITE);
        int top = -1;
        int bottom = -1;
        // Finds the first and last rows that have any visible pixel; their span must match the
        // glyph bounds of Tuesday within 1 px, so the y's tail is not cut off.
        for (int y = 0; y < day.getHeight(); y++) {
            for (int x = 0; x < day.getWidth(); x++) {
                if (Color.alpha(day.getPixel(x, y)) > 0) {
                    top = top < 0 ? y : top;
                    bottom = y;
                }
            }
        }
        assertEquals(bounds.height(), bottom - top + 1, 1);
    }
}
