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
import com.almevia.twoqueens.utilities.StringUtils;
import com.squareup.picasso.Picasso;

/**
 * Grid of forum categories, each cell showing the category's icon over its name.
 */
public class ImageAdapter extends BaseAdapter {
	private static final float ICON_SIZE_DP = 64.0F;
	private static final float CELL_PADDING_DP = 8.0F;

	private Context context;
	private Category[] categories;

	public ImageAdapter(Context context, Category[] categories) {
		this.context = context;
		this.categories = categories != null ? categories : new Category[] {};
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
	 * The category's id as a number, or -1 if it is not one.
	 */
	@Override
	public long getItemId(int position) {
		try {
			return Long.parseLong(categories[position].getId().trim());
		} catch (RuntimeException e) {
			// A null or non-numeric id
			return -1;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = createCellView();
			holder = new ViewHolder();
			holder.ivIcon = (ImageView) ((LinearLayout) convertView).getChildAt(0);
			holder.tvName = (TextView) ((LinearLayout) convertView).getChildAt(1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Category category = getItem(position);
		holder.tvName.setText(StringUtils.getSafeString(category.getName(), ""));

		String iconURL = category.getIcon();
		if (StringUtils.isStringEmpty(iconURL)) {
			// Also stops a load still running for the cell's previous category.
			Picasso.with(context).cancelRequest(holder.ivIcon);
			holder.ivIcon.setImageDrawable(null);
		} else {
			Picasso.with(context).load(iconURL).into(holder.ivIcon);
		}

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
