/*
 * Stacks children into equal-width columns, each child going under whichever column currently ends
 * highest. onMeasure and onLayout both replay the same placement through resetColumns and
 * placeInShortestColumn over the shared columnBottoms array. So onLayout must run after onMeasure
 * with the same children in the same order, or the tops it computes won't match the measured
 * heights. onMeasure sizes each child to the column width and takes the tallest column plus
 * padding as its own height.
 */
package com.obtenia;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Masonry wall: children are laid out in android:columnCount columns of equal width, each child
 * going under the column that is shortest at that point. android:horizontalSpacing separates the
 * columns and android:verticalSpacing the children within a column. A child's width is always the
 * column width; its height is its own, with match_parent treated as wrap_content.
 */
public class ObteNiaLayout extends ViewGroup {
	private static final int DEFAULT_COLUMN_COUNT = 2;

	private int columnCount = DEFAULT_COLUMN_COUNT;
	private int horizontalSpacing;
	private int verticalSpacing;

	/** Bottom of each column, below the top padding, while children are being placed */
	private int[] columnBottoms;

	public ObteNiaLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Unset attributes fall back to two columns and zero spacing.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ObteNiaAttrs);
		try {
			columnCount = a.getInt(R.styleable.ObteNiaAttrs_android_columnCount, DEFAULT_COLUMN_COUNT);
			horizontalSpacing = a.getDimensionPixelSize(R.styleable.ObteNiaAttrs_android_horizontalSpacing, 0);
			verticalSpacing = a.getDimensionPixelSize(R.styleable.ObteNiaAttrs_android_verticalSpacing, 0);
		} finally {
			// Recycling in finally returns the TypedArray even if a read throws.
			a.recycle();
		}
		// Padding is read by View itself from the same attributes.
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: width 480, no padding, two columns and spacing 8 give columns of 236 pixels
		// each.
		int columnWidth = getColumnWidth(width);

		// EXACTLY forces every child to the column width, whatever width its layout params ask
		// for.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY);
		// Column bottoms are rebuilt on every pass because they still hold the placement from the
		// previous pass.
		resetColumns();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// GONE children take no column and no spacing; INVISIBLE ones still take space.
			if (child.getVisibility() != GONE) {
				child.measure(childWidthMeasureSpec, getChildHeightMeasureSpec(child));
				placeInShortestColumn(child.getMeasuredHeight());
			}
		}

		// getTallestColumnHeight gives 0 when every column is empty, so an empty layout is just
		// its padding tall.
		int height = getPaddingTop() + getTallestColumnHeight() + getPaddingBottom();
		height = Math.max(height, getSuggestedMinimumHeight());
		// resolveSize caps the computed height at the spec's size under AT_MOST and takes the
		// spec's size under EXACTLY.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Width comes from the laid-out bounds rather than the measure spec.
		int columnWidth = getColumnWidth(r - l);

		resetColumns();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				int childHeight = child.getMeasuredHeight();
				// The column is read before placeInShortestColumn updates it; both pick the same
				// column because nothing changes in between.
				int column = getShortestColumn();
				int top = getPaddingTop() + placeInShortestColumn(childHeight);
				// Each earlier column adds one column width plus one gap: with columns of 236 and
				// spacing 8, column 1 starts 244 pixels past the left padding.
				int left = getPaddingLeft() + column * (columnWidth + horizontalSpacing);
				child.layout(left, top, left + columnWidth, top + childHeight);
			}
		}
	}

	private int getColumnWidth(int width) {
		// Only the gaps between columns are subtracted, none at the outer edges.
		int available = width - getPaddingLeft() - getPaddingRight() - (columnCount - 1) * horizontalSpacing;
		// Integer division drops the remainder, so up to columnCount minus one pixels stay unused
		// at the right.
		return available / columnCount;
	}

	private int getChildHeightMeasureSpec(View child) {
		LayoutParams lp = child.getLayoutParams();
		// Fixed pixel heights are kept exactly. MATCH_PARENT and WRAP_CONTENT are negative
		// constants, so both fall through to UNSPECIFIED and the child picks its own height.
		if (lp.height >= 0) {
			return MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
		}
		return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	private void resetColumns() {
		columnBottoms = new int[columnCount];
		for (int i = 0; i < columnCount; i++) {
			// -1 marks an empty column, so no spacing goes above its first child.
			columnBottoms[i] = -1;
		}
	}

	/** The leftmost of the shortest columns */
	private int getShortestColumn() {
		int shortest = 0;
		// Strict less-than keeps the earlier index on ties, so the leftmost shortest column wins;
		// an empty column's -1 beats any filled one.
		for (int i = 1; i < columnCount; i++) {
			if (columnBottoms[i] < columnBottoms[shortest]) {
				shortest = i;
			}
		}
		return shortest;
	}

	/**
	 * Stacks a child of the given height under the shortest column and returns its top, measured
	 * from below the top padding.
	 */
	private int placeInShortestColumn(int childHeight) {
		int column = getShortestColumn();
		// Example with spacing 8. Bottoms [-1, -1] and a child of 100 give top 0 in column 0,
		// leaving [100, -1]. A child of 50 then goes to column 1 at top 0, leaving [100, 50]. A
		// child of 30 goes to column 1 at top 58, leaving [100, 88].
		int top = columnBottoms[column] < 0 ? 0 : columnBottoms[column] + verticalSpacing;
		columnBottoms[column] = top + childHeight;
		return top;
	}

	private int getTallestColumnHeight() {
		// Starting from 0 rather than the first entry turns the -1 of empty columns into a height
		// of 0.
		int tallest = 0;
		for (int i = 0; i < columnCount; i++) {
			tallest = Math.max(tallest, columnBottoms[i]);
		}
		return tallest;
	}
}
