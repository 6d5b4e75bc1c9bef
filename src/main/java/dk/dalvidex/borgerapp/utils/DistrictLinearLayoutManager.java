/*
 * LinearLayoutManager that lets a RecyclerView wrap its content: unless both measure specs are
 * exact, onMeasure measures items one at a time through measureChild and sums their sizes along
 * the scrolling axis until the limit is reached. measureChild writes each item's size, margins
 * included, into the shared measuredSize array, which also carries the last size forward for items
 * it does not measure. The RecyclerView constructors also keep the view so its over-scroll mode
 * can follow whether the content fills the limit.
 */
package dk.dalvidex.borgerapp.utils;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Simple district layout manager which saves time by not having to measure all child views.
 */
public class DistrictLinearLayoutManager extends LinearLayoutManager {
    /**
     * Cached reflective handle plus a process-wide switch shared by all instances; once a lookup
     * fails, markInsetsDirty stops trying.
     */
    private static Field insetsDirtyField;
    private static boolean reflectionAvailable = true;
    /**
     * Holds width and height of the most recently measured item; both zero means not yet seeded,
     * so onMeasure fills in defaultSize.
     */
    private final int[] measuredSize = new int[2];
    private final RecyclerView recyclerView;
    private final Rect tmpRect = new Rect();
    private boolean fullyLoaded;
    /**
     * Placeholder length in pixels along the scrolling axis before any item has been measured.
     */
    private int defaultSize = 100;
    /**
     * Over-scroll mode read once from the RecyclerView at construction; later changes to the view
     * are not seen.
     */
    private int overScrollMode = 0;

    public DistrictLinearLayoutManager(final Context context) {
        super(context);

        // Without a RecyclerView, the setOverScrollMode call at the end of measuring is skipped.
        this.recyclerView = null;
    }

    public DistrictLinearLayoutManager(final Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        recyclerView = null;
    }

    public DistrictLinearLayoutManager(final RecyclerView recyclerView) {
        super(recyclerView.getContext());

        this.recyclerView = recyclerView;
        this.overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    public DistrictLinearLayoutManager(final RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(recyclerView.getContext(), orientation, reverseLayout);
        this.recyclerView = recyclerView;
        this.overScrollMode = ViewCompat.getOverScrollMode(recyclerView);
    }

    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] result) {
        View child;
        try {
            // If the position is gone, result keeps its previous values and the caller counts that
            // size again.
            child = recycler.getViewForPosition(position);
        } catch (IndexOutOfBoundsException e) {
            // the position may not exist (anymore)
            return;
        }
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();

        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();

        final int hMargin = layoutParams.leftMargin + layoutParams.rightMargin;
        final int vMargin = layoutParams.topMargin + layoutParams.bottomMargin;

        // mark insets dirty so the item decorations are calculated again
        markInsetsDirty(layoutParams);

        // Fills the decoration insets for the child so the decoration getters below include them.
        calculateItemDecorationsForChild(child, tmpRect);

        final int hDecoration = getLeftDecorationWidth(child) + getRightDecorationWidth(child);
        final int vDecoration = getTopDecorationHeight(child) + getBottomDecorationHeight(child);

        // Padding, margins and decorations are subtracted from the parent spec so the child gets
        // only the space left; example: width 400, padding 16 per side and margins 8 per side give
        // 400 - 48 = 352 for the child.
        final int childWidthSpec = getChildMeasureSpec(
            widthSpec, hPadding + hMargin + hDecoration, layoutParams.width, canScrollHorizontally());
        final int childHeightSpec = getChildMeasureSpec(
            heightSpec, vPadding + vMargin + vDecoration, layoutParams.height, canScrollVertically());

        child.measure(childWidthSpec, childHeightSpec);
        // Margins are added back so the result is the space the item takes in the list.
        result[0] = getDecoratedMeasuredWidth(child) + layoutParams.leftMargin + layoutParams.rightMargin;
        result[1] = getDecoratedMeasuredHeight(child) + layoutParams.bottomMargin + layoutParams.topMargin;

        // Marked dirty again so the real layout pass recomputes decorations rather than reusing
        // those from this measure.
        markInsetsDirty(layoutParams);
        recycler.recycleView(child);
    }

    /**
     * Writes true into the field "mInsetsDirty" of the layout params through reflection, caching the Field in
     * a static. If the field is missing or inaccessible, the call becomes a no-op for the rest of
     * the process.
     */
    private static void markInsetsDirty(RecyclerView.LayoutParams layoutParams) {
        if (!reflectionAvailable) {
            return;
        }

        try {
            if (insetsDirtyField == null) {
                insetsDirtyField = RecyclerView.LayoutParams.class.getDeclaredField("mInsetsDirty");
                insetsDirtyField.setAccessible(true);
            }

            insetsDirtyField.set(layoutParams, true);
        } catch (NoSuchFieldException e) {
            reflectionAvailable = false;
        } catch (IllegalAccessException e) {
            reflectionAvailable = false;
        }
    }

    @Override
    public final void setOrientation(int orientation) {
        //changing orientation
        if (measuredSize != null && getOrientation() != orientation) {
            measuredSize[0] = 0;
            measuredSize[1] = 0;
        }

        super.setOrientation(orientation);
    }

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        final boolean hasWidthLimit = widthMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasHeightLimit = heightMode != View.MeasureSpec.UNSPECIFIED;
        final boolean hasWidthExact = widthMode == View.MeasureSpec.EXACTLY;
        final boolean hasHeightExact = heightMode == View.MeasureSpec.EXACTLY;
        final int unspecifiedSize = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        // A fully fixed size needs no item measuring, so the standard behaviour is used.
        if (hasWidthExact && hasHeightExact) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
            return;
        }

        // orientation 1 is vertical
        final boolean isVertical = getOrientation() == VERTICAL;
        // Example: vertical with width 360 is seeded to 360 x 100, so an item that is never
        // measured counts as 100 pixels tall.
        if (measuredSize[0] == 0 && measuredSize[1] == 0) {
            if (isVertical) {
                measuredSize[0] = widthSize;
                measuredSize[1] = defaultSize;
            } else {
                measuredSize[0] = defaultSize;
                measuredSize[1] = heightSize;
            }
        }

        recycler.clear();
        int initialSize = state.getItemCount();
        int itemCount = getItemCount();
        int measuredHeight = 0;
        int measuredWidth = 0;

        for (int i = 0; i < itemCount; i++) {
            if (isVertical) {
                // Only items already known to the state are measured; any others reuse the last
                // measured size.
                if (!fullyLoaded && i < initialSize) {
                    measureChild(recycler, i, widthSize, unspecifiedSize, measuredSize);
                }
                measuredHeight += measuredSize[1];
                if (i == 0) {
                    // The cross-axis size comes from the first item only.
                    measuredWidth = measuredSize[0];
                }
                // Example: height AT_MOST 500 with five items 120 tall sums 120, 240, 360, 480,
                // 600, stops at the fifth, and the clamp below gives 500.
                if (hasHeightLimit && measuredHeight >= heightSize) {
                    break;
                }
            } else {
                if (!fullyLoaded && i < initialSize) {
                    measureChild(recycler, i, unspecifiedSize, heightSize, measuredSize);
                }
                measuredWidth += measuredSize[0];
                if (i == 0) {
                    measuredHeight = measuredSize[1];
                }
                if (hasWidthLimit && measuredWidth >= widthSize) {
                    break;
                }
            }
        }

        // Padding is added only for non-exact axes; an AT_MOST axis is then clamped to its limit,
        // while an UNSPECIFIED one keeps the summed size.
        measuredWidth = hasWidthExact ? widthSize : measuredWidth + (getPaddingLeft() + getPaddingRight());
        measuredHeight = hasHeightExact ? heightSize : measuredHeight + (getPaddingTop() + getPaddingBottom());
        if (!hasWidthExact && hasWidthLimit) {
            measuredWidth = Math.min(measuredWidth, widthSize);
        }
        if (!hasHeightExact && hasHeightLimit) {
            measuredHeight = Math.min(measuredHeight, heightSize);
        }

        setMeasuredDimension(measuredWidth, measuredHeight);

        // Only for instances built with a RecyclerView whose over-scroll mode is IF_CONTENT_SCROLLS.
        // It sets NEVER while content is below the limit, otherwise ALWAYS.
        if (recyclerView != null && overScrollMode == View.OVER_SCROLL_IF_CONTENT_SCROLLS) {
            boolean needsMore = isVertical
                ? !(hasHeightLimit && measuredHeight >= heightSize)
                : !(hasWidthLimit && measuredWidth >= widthSize);

            ViewCompat.setOverScrollMode(recyclerView, needsMore ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_ALWAYS);
        }
    }
}
