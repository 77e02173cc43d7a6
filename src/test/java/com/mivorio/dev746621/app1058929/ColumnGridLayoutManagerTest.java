/*
 * Checks that ColumnGridLayoutManager scales its span count with its RecyclerView's width compared
 * with the display. On the configured 400 dp mdpi screen one dp is one pixel, so an 800 px view
 * with a base of 2 is expected to end up with 4 spans.
 */
package com.mivorio.dev746621.app1058929;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp-mdpi")
public class ColumnGridLayoutManagerTest {

    /**
     * Measures and lays out the root at the given width, then fires the global-layout callback by
     * hand, so the manager has seen the view's final width before its span count is read.
     */
    private RecyclerView attach(int widthPx, int spanCount) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout root = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        root.addView(recyclerView, new FrameLayout.LayoutParams(widthPx, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(activity, spanCount));
        root.measure(0, 0);
        root.layout(0, 0, widthPx, 800);
        recyclerView.getViewTreeObserver().dispatchOnGlobalLayout();
        return recyclerView;
    }

    @Test
    public void aViewTwiceTheDisplayWidthGetsTwiceTheColumns() {
        RecyclerView recyclerView = attach(800, 2);
        assertEquals(4, ((ColumnGridLayoutManager) recyclerView.getLayoutManager()).getSpanCount());
    }
}
