/*
 * Sizes an ImageView from its drawable's aspect ratio, optionally bounding the space by a fraction
 * of a chosen ancestor's size. The constructor reads the styled attributes once into final fields,
 * so changing them needs a new view. onMeasure first takes each spec size minus padding and may
 * shrink it to the ancestor bound. It then picks one of three aspect rules from the two flags, or
 * leaves measuring to ImageView.
 */
package com.mivorio.dev341420.app706021;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean heightFromWidth;
	private final boolean widthFromHeight;

	private final int relativeToId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);


		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);

		// aspectSides is a bit set: bit 1 derives height from width, bit 2 width from height, and
		// both (3) fit the drawable inside the available box.
		heightFromWidth = ((a.getInt(R.styleable.AspectRatioImageView_aspectSides, 0) & 1) == 1);
		widthFromHeight = ((a.getInt(R.styleable.AspectRatioImageView_aspectSides, 0) & 2) == 2);
		// -1 marks no ancestor; onMeasure then skips the ancestor lookup.
		relativeToId = a.getResourceId(R.styleable.AspectRatioImageView_ancestorId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0F);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0F);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMS, int heightMS) {
		int widthSpecSizeW = MeasureSpec.getSize(widthMS);
		int heightSpecSizeW = MeasureSpec.getSize(heightMS);

		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();

		double widthSpecSizeWithoutPadding = widthSpecSizeW - paddingWidth;
		double heightSpecSizeWithoutPadding = heightSpecSizeW - paddingHeight;

		// With both ratios at 1 no ancestor is consulted, even when an id is set.
		if (relativeToId != -1 && !(widthRatio == 1 && heightRatio == 1)) {
			ViewParent parent = getParent();
			View parentView;
			// Walks up the parents until one has the id; the loop ends at a parent that is not a
			// view, such as the window's root, or null.
			while((parentView = parent instanceof View ? (View)parent : null) != null) {
				if(parentView.getId() == relativeToId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if(layoutParams != null) {
						// A fixed layout size wins over the measured one; MATCH_PARENT and
						// WRAP_CONTENT are negative, so they fall back to the measurement.
						// Example: ancestor width 400, widthRatio 0.5 and padding 20 give 400 *
						// 0.5 - 20 = 180.
						double widthTmp = (layoutParams.width > 0
								? layoutParams.width
								: parentView.getMeasuredWidth()) * widthRatio - paddingWidth;
						double heightTmp = (layoutParams.height > 0
								? layoutParams.height * heightRatio - paddingHeight
								: parentView.getMeasuredHeight() * heightRatio - paddingHeight);
						// The bound only narrows the box, never widens it, and a non-positive
						// bound is ignored.
						if(widthTmp > 0 && widthSpecSizeWithoutPadding > widthTmp) {
							widthSpecSizeWithoutPadding = widthTmp;
						}
						if(heightTmp > 0 && heightSpecSizeWithoutPadding > heightTmp) {
							heightSpecSizeWithoutPadding = heightTmp;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}

		Drawable dr = getDrawable();
		if (null != dr) {
			if (heightFromWidth && widthFromHeight) {
				double w = dr.getIntrinsicWidth();
				double h = dr.getIntrinsicHeight();
				// Drawables with no intrinsic size report -1, which falls through to ImageView's
				// own measuring.
				if (w > 0 && h > 0) {
					// Example: a 300 x 200 box and a 100 x 50 drawable give scales 3 and 4; the
					// smaller, 3, yields 300 x 150 plus padding, both EXACTLY.
					double scaleW = Math.abs(widthSpecSizeWithoutPadding / w);
					double scaleH = Math.abs(heightSpecSizeWithoutPadding / h);
					double scale = Math.min(scaleW, scaleH);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (0.5 + w * scale) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (0.5 + h * scale) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMS, heightMS);
				}
			}
			else if (heightFromWidth) {
				double w = dr.getIntrinsicWidth();
				// Keep aspect ratio if possible
				if (w > 0) {
					// The spec size is used whatever its mode. Example: 200 wide and a 400 x 300
					// drawable give 200 * 300 / 400 = 150, so the height becomes 150 plus padding
					// while the width spec passes through unchanged.
					double newHeight = widthSpecSizeWithoutPadding * dr.getIntrinsicHeight() / w;
					super.onMeasure(widthMS, MeasureSpec.makeMeasureSpec((int)(0.5 + newHeight) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else {
					super.onMeasure(widthMS, heightMS);
				}
			}
			else if (widthFromHeight) {
				double h = dr.getIntrinsicHeight();
				// Keep aspect ratio if possible
				if (h > 0) {
					// Mirror of the height case: the height spec stays as given and the width is
					// forced to match the drawable's ratio.
					double newWidth = heightSpecSizeWithoutPadding * dr.getIntrinsicWidth() / h;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int)(0.5 + newWidth) + paddingWidth, MeasureSpec.EXACTLY), heightMS);
				}
				else {
					super.onMeasure(widthMS, heightMS);
				}
			}
			else {
				super.onMeasure(widthMS, heightMS);
			}
		}
		else {
			super.onMeasure(widthMS, heightMS);
		}
	}
}
