/*
 * Checks the item offsets that SelectiveDividerItemDecoration gives the rows of a vertical
 * RecyclerView. The adapter's four rows each get their own view type, so onCreateViewHolder can
 * look up in DIVIDERS whether a row's holder is DividerAware and whether it wants a divider. After
 * a real measure and layout at 200 by 400 pixels, the offsets of each laid-out child are compared
 * with a table built from material_padding and the height of the theme's listDivider drawable. A
 * second test expects an orientation that is neither vertical nor horizontal to be rejected.
 */
package com.tellera.radio.guatemala;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectiveDividerItemDecorationTest {
    /** Divider wishes per row: null is a holder that is not DividerAware. */
    private static final Boolean[] DIVIDERS = {true, null, true, false};

    /**
     * Reports a fixed divider choice, taken from DIVIDERS, through the DividerAware interface.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return this.divider;
        }
    }

    @Test
    public void offsetsFollowPositionAndDividerAwareHolders() {
        Context context = RuntimeEnvironment.getApplication();
        RecyclerView recycler = new RecyclerView(context);
        recycler.setLayoutManager(new LinearLayoutManager(context));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                // Using the position as the view type ties each created holder to its row, so
                // DIVIDERS[type] is the wish for that position.
                return position;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                // The minimum height of 10 gives every row some height, so all four fit in the
                // 400-pixel list and become children.
                row.setMinimumHeight(10);
                // A null entry gives a plain anonymous holder, which has no DividerAware answer to
                // give.
                return DIVIDERS[type] == null ? new RecyclerView.ViewHolder(row) { } : new Holder(row, DIVIDERS[type]);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return DIVIDERS.length;
            }
        });
        recycler.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 200, 400);

        SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL);
        // The expected offsets use the same padding dimension and listDivider height that the
        // decoration works from under this context.
        int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int dividerHeight = attrs.getDrawable(0).getIntrinsicHeight();
        attrs.recycle();

        // Example: row 2 wants a divider, so its top offset is dividerHeight + padding; row 3
        // wants none and, as the last row, gets only padding at the bottom.
        Rect[] expected = {
                new Rect(0, 0, 0, 0),                          // a header never gets a divider
                new Rect(0, padding, 0, 0),                    // leading space for the first item
                new Rect(0, dividerHeight + padding, 0, 0),    // the holder asks for a divider
                new Rect(0, 0, 0, padding),                    // trailing space, no divider wanted
        };
        assertEquals(DIVIDERS.length, recycler.getChildCount());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View child = recycler.getChildAt(i);
            Rect out = new Rect();
            decoration.getItemOffsets(out, child, recycler, new RecyclerView.State());
            // The table is indexed by layout position rather than child index, so the check still
            // holds if the children come in a different order.
            assertEquals("position " + i, expected[recycler.getChildLayoutPosition(child)], out);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void rejectsAnOrientationThatIsNeitherVerticalNorHorizontal() {
        // 7 is neither VERTICAL nor HORIZONTAL, so the constructor is expected to throw
        // IllegalArgumentException.
        new SelectiveDividerItemDecoration(RuntimeEnvironment.getApplication(), null, 7);
    }
}
