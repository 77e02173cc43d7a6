/*
 * Grid layout manager that, once attached to a RecyclerView, can raise its column count to suit
 * the view's width. If ThemeUtils reports adaptive columns, calculateSpanCount picks the count
 * whose column width is nearest to the display width divided by the current span count. If the
 * view has no width yet, a one-shot global layout listener repeats the calculation after layout.
 * The overridden setSpanCount keeps the spanCount field in step with the base class, so each
 * recalculation starts from the last applied count.
 */
package com.mivorio.dev746621.app1058929;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep a view reachable; it holds null outside the attach/detach
     * window.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so the recalculation runs only once; below Jelly
            // Bean only the older removal method exists.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        // The base constructor calls the overridden setSpanCount, which fills the spanCount field;
        // the field has no initializer, so that value survives.
        super(context, spanCount);
        // Starts detached, so calculateSpanCount returns the count unchanged until
        // onAttachedToWindow.
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // Width not known yet: recalculate once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(recyclerView));
            return spanCount;
        }
        else {
            Context  context = recyclerView.getContext();
            if (ThemeUtils.isAdaptiveColumns(context)) {
                int viewWidth = recyclerView.getWidth();
                int  displayWidth = ThemeUtils.getDisplayWidth(context);
                int  minDelta = Integer.MAX_VALUE;
                // spanCount must be at least 1, as GridLayoutManager requires, or this division
                // fails.
                int  desiredColumnWidth = displayWidth / spanCount;
                int  idealColumns = spanCount;
                int  delta = Integer.MAX_VALUE;
                // Pick the column count whose width is closest to the desired column width
                for (int i = 0; i < 9; i++) {
                    int columns = spanCount + i;
                    int columnWidth = viewWidth / columns;
                    delta = Math.abs(columnWidth - desiredColumnWidth);
                    if (delta < minDelta) {
                        minDelta = delta;
                        idealColumns = columns;
                    }
                    else if (delta > minDelta) {
                        return idealColumns;
                    }
                }
                return idealColumns;
            }
            else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView v) {
        super.onAttachedToWindow(v);
        recyclerViewRef = new WeakReference<>(v);
        // The applied count also becomes, through setSpanCount, the base for the next calculation.
        this.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, later calculations return the count as is.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
