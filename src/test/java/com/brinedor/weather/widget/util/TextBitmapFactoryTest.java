package com.brinedor.weather.widget.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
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
    public void bitmapIsSizedToTheTextInTheAssetFont() {
        assertNotNull(TextStyleProvider.getRobotoLight());
        TextPaint paint = new TextPaint();
        paint.setTypeface(TextStyleProvider.getRobotoLight());
        paint.setTextSize(40);
        Bitmap bitmap = TextBitmapFactory.renderText(App.getContext(), "23°", TextStyleProvider.getRobotoLight(), 40, Color.WHITE);
        assertEquals((int) (paint.measureText("23°") + 0.5f), bitmap.getWidth());
        assertEquals((int) (paint.descent() - paint.ascent() + 0.5f), bitmap.getHeight());
        Bitmap longer = TextBitmapFactory.renderText(App.getContext(), "-23°", TextStyleProvider.getRobotoLight(), 40, Color.WHITE);
        assertTrue(longer.getWidth() > bitmap.getWidth());
        assertEquals(bitmap.getHeight(), longer.getHeight());
    }
}
