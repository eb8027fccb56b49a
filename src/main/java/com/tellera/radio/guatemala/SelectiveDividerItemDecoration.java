/*
 * Adds spacing and optional divider lines between the items of a RecyclerView that scrolls in one
 * direction. getItemOffsets reserves room before each item that should have a divider, plus extra
 * spacing around the first content item and the last item. onDraw paints the theme's divider
 * drawable at the leading edge of each such child. Both passes use the same shouldDrawDivider test
 * and orientation, so the reserved room and the drawn line stay in step.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * Extra gap in pixels before the first content item and after the last item; the constructor
     * sets it equal to padding.
     */
    private int spacing;
    private boolean showDividerByDefault;
    /**
     * When true, position 0 counts as a header, so the first-item spacing goes to position 1.
     */
    private boolean hasHeader;
    /**
     * Taken from the theme's android:listDivider; its intrinsic height (vertical) or width
     * (horizontal) is the line thickness.
     */
    private Drawable divider;
    private int padding;
    private int orientation;

    public interface DividerAware {
        boolean isDividerEnabled();
    }

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Only one attribute is requested, so index 0 of the TypedArray holds the divider; recycle
        // returns the array to the pool.
        final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();

        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader = true;
        Resources resources = context.getResources();
        padding = resources.getDimensionPixelOffset(R.dimen.material_padding);

        spacing = padding;
    }

    /**
     * Holders that implement DividerAware decide for themselves; all other holders get
     * showDividerByDefault.
     */
    private boolean shouldDrawDivider(final View view, RecyclerView parent) {

        final RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware) holder).isDividerEnabled();
        } else {
            return showDividerByDefault;
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        int count = parent.getAdapter().getItemCount();

        int spaceLeading = 0;
        int spaceTrailing = 0;

        // With hasHeader true, position 1 gets the leading spacing, otherwise position 0 does; the
        // last adapter position gets the trailing spacing.
        if (position == (hasHeader ? 1 : 0)) {
            spaceLeading = spacing;
        } else if (position == (parent.getAdapter().getItemCount()  - 1)) {
            spaceTrailing = spacing;
        }

        // leading space for divider
        if (position > 0 && shouldDrawDivider(view, parent)) {
            spaceLeading += padding;

            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, divider.getIntrinsicHeight() + spaceLeading, 0, spaceTrailing);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(divider.getIntrinsicWidth() + spaceLeading, 0, spaceTrailing, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, spaceLeading, 0, spaceTrailing);
            } else {
                outRect.set(spaceLeading, 0, spaceTrailing, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left, right, top, bottom, size;

        if (orientation == LinearLayoutManager.VERTICAL) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            final int childCount = parent.getChildCount();
            size = divider.getIntrinsicHeight();

            // Starting at index 1 means the first attached child never has a line drawn before it.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Child top minus its top margin, plus the translation rounded to the nearest
                    // pixel. Example: top 200, topMargin 8, translationY 3.4 gives 200 - 8 + (int)
                    // 3.9 = 195, so a 2-pixel line spans 195 to 197.
                    final int dividerTop = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    final int dividerBottom = dividerTop + size;
                    divider.setBounds(left, dividerTop, right, dividerBottom);
                    divider.draw(canvas);
                }
            }
        } else {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();
            size = divider.getIntrinsicWidth();

            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    final int dividerLeft = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int dividerRight = dividerLeft + size;
                    divider.setBounds(dividerLeft, top, dividerRight, bottom);
                    divider.draw(canvas);
                }
            }
        }
    }}
