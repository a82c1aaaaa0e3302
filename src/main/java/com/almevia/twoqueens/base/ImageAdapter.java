/*
 * Supplies one cell per category to an adapter view. getView builds a vertical cell, icon above
 * name, the first time a cell is needed. Recycled cells are reused through a ViewHolder kept in
 * the view's tag, so their children are not looked up again. Picasso loads the icon from the
 * category's icon URL into the cell's ImageView.
 */
package com.almevia.twoqueens.base;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almevia.twoqueens.model.Category;
import com.almevia.twoqueens.utilities.ScreenManagerUtils;
import com.squareup.picasso.Picasso;

/**
 * Grid of forum categories, each cell showing the category's icon over its name.
 */
public class ImageAdapter extends BaseAdapter {
	/**
	 * Sizes are in dp and become pixels through ScreenManagerUtils. On a 320-dpi screen the 64 dp
	 * icon is 128 px and the 8 dp padding is 16 px; the int casts drop any fraction.
	 */
	private static final float ICON_SIZE_DP = 64.0F;
	private static final float CELL_PADDING_DP = 8.0F;

	private Context context;
	private Category[] categories;

	public ImageAdapter(Context context, Category[] categories) {
		this.context = context;
		this.categories = categories;
	}

	@Override
	public int getCount() {
		return categories.length;
	}

	@Override
	public Category getItem(int position) {
		return categories[position];
	}

	/**
	 * The category's id as a number.
	 */
	@Override
	public long getItemId(int position) {
		// Parsed on every call; an id that is not a decimal number makes Long.parseLong throw
		// NumberFormatException.
		return Long.parseLong(categories[position].getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = createCellView();
			holder = new ViewHolder();
			// These casts rely on the child order set by createCellView, with the icon at 0 and
			// the name at 1; changing one means changing the other.
			holder.ivIcon = (ImageView) ((LinearLayout) convertView).getChildAt(0);
			holder.tvName = (TextView) ((LinearLayout) convertView).getChildAt(1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Category category = getItem(position);
		holder.tvName.setText(category.getName());
		// Picasso cancels any earlier request for the same ImageView, so a recycled cell does not
		// end up showing the icon of the category it held before.
		Picasso.with(context).load(category.getIcon()).into(holder.ivIcon);

		return convertView;
	}

	private View createCellView() {
		int padding = (int) ScreenManagerUtils.convertDpToPixel(CELL_PADDING_DP, context);
		int iconSize = (int) ScreenManagerUtils.convertDpToPixel(ICON_SIZE_DP, context);

		LinearLayout cell = new LinearLayout(context);
		cell.setOrientation(LinearLayout.VERTICAL);
		cell.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.setPadding(padding, padding, padding, padding);

		ImageView ivIcon = new ImageView(context);
		ivIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		cell.addView(ivIcon, new LinearLayout.LayoutParams(iconSize, iconSize));

		TextView tvName = new TextView(context);
		tvName.setGravity(Gravity.CENTER_HORIZONTAL);
		cell.addView(tvName, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		return cell;
	}

	private static class ViewHolder {
		ImageView ivIcon;
		TextView tvName;
	}
}
