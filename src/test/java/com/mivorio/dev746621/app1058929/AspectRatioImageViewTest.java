/*
 * Checks that an AspectRatioImageView set to fill the width takes the exact width it is given and
 * derives its height from the drawable's proportions. A 200 by 100 bitmap measured at exactly 300
 * wide and at most 1000 high must come out 300 by 150.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    @Test
    public void fillingTheWidthKeepsTheDrawablesAspectRatio() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The attribute set the view would get from a layout that sets aspectRatioFill to width.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFill, "width")
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));

        // AT_MOST 1000 leaves the height free to follow the ratio.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));

        // The expected height comes from the drawable's intrinsic size, which BitmapDrawable
        // scales to the display density. The 2:1 ratio keeps the answer at 150 either way.
        int drawableWidth = view.getDrawable().getIntrinsicWidth();
        int drawableHeight = view.getDrawable().getIntrinsicHeight();
        assertEquals(300, view.getMeasuredWidth());
        assertEquals(Math.round(300f * drawableHeight / drawableWidth), view.getMeasuredHeight());
    }
}
