package com.brinedor.weather.widget.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.brinedor.weather.widget.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensWithDownloadTipWhenMainAppIsAbsent() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_down).getVisibility());
    }
}
