/*
 * Lets the ImageView draw its picture as usual into an offscreen layer, clears everything outside
 * a circle centred in the padded content area, and then puts the layer down. A ring can then be
 * stroked just inside the circle's edge. Its width comes from setBorderWidth or a 2 dp default,
 * and setDrawBorder turns it on or off; both redraw at once.
 */
package com.almevia.twoqueens.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.almevia.twoqueens.utilities.ScreenManagerUtils;

/**
 * An ImageView whose picture is cut to the largest circle that fits inside its padding, with an
 * optional white ring drawn on the circle's edge. Any drawable works, including ones that animate
 * or fade in.
 */
public class CircularImageView extends ImageView {
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	private static final float DEFAULT_BORDER_WIDTH_DP = 2.0F;
	private static final int BORDER_COLOR = Color.WHITE;

	/**
	 * In pixels; setBorderWidth never lets it go below 0.
	 */
	private int borderWidth;
	private boolean drawBorder = true;

	private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path outsideCirclePath = new Path();

	public CircularImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderWidth = (int) ScreenManagerUtils.convertDpToPixel(DEFAULT_BORDER_WIDTH_DP, context);

		// Clears whatever it is drawn over
		maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setColor(BORDER_COLOR);

		// A picture should fill its circle, so it is cropped unless the layout asks otherwise.
		if (attrs.getAttributeValue(ANDROID_NAMESPACE, "scaleType") == null) {
			setScaleType(ScaleType.CENTER_CROP);
		}
	}

	/**
	 * Ring width in pixels; 0 draws no ring.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = Math.max(0, borderWidth);
		invalidate();
	}

	public void setDrawBorder(boolean drawBorder) {
		this.drawBorder = drawBorder;
		invalidate();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDraw(Canvas canvas) {
		int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// With no drawable, or no room left inside the padding, the plain ImageView drawing is
		// used and no circle is cut.
		if (getDrawable() == null || contentWidth <= 0 || contentHeight <= 0) {
			super.onDraw(canvas);
			return;
		}

		float centerX = getPaddingLeft() + contentWidth / 2.0F;
		float centerY = getPaddingTop() + contentHeight / 2.0F;
		// Example: a 100 x 60 content area gives radius 30, so the circle touches the top and
		// bottom padding and sits centred across the width.
		float radius = Math.min(contentWidth, contentHeight) / 2.0F;
		// Capped at the radius so a wide ring never reaches past the centre.
		int ringWidth = drawBorder ? Math.min(borderWidth, (int) radius) : 0;

		// The picture is drawn on a layer of its own, everything outside the circle is cleared,
		// and the layer is then put down on the canvas.
		int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null, Canvas.ALL_SAVE_FLAG);
		super.onDraw(canvas);
		outsideCirclePath.reset();
		outsideCirclePath.addCircle(centerX, centerY, radius, Path.Direction.CW);
		// Inverse filling makes the path cover everything outside the circle, which is the part
		// the mask paint clears.
		outsideCirclePath.setFillType(Path.FillType.INVERSE_WINDING);
		canvas.drawPath(outsideCirclePath, maskPaint);
		canvas.restoreToCount(saveCount);

		if (ringWidth > 0) {
			borderPaint.setStrokeWidth(ringWidth);
			// A stroke is centred on its path, so the radius is shrunk by half the ring width to
			// keep the ring inside the circle. For example, radius 30 with a 4 px ring strokes
			// radius 28, covering 26 to 30.
			canvas.drawCircle(centerX, centerY, radius - ringWidth / 2.0F, borderPaint);
		}
	}
}
