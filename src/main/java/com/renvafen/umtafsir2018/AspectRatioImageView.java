package com.renvafen.umtafsir2018;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that sizes itself to keep the aspect ratio of its drawable.
 */
public class AspectRatioImageView extends ImageView {

	/** Set by bit 2 of the match flags: the width is derived from the height and the image's ratio. */
	private final boolean widthFollowsHeight;
	
	/** Set by bit 1 of the match flags: the height is derived from the width and the image's ratio. With both bits set, the image is fitted within both. */
	private final boolean heightFollowsWidth;
	
	/**Optional ID of an ancestor. If present, the available width and height are limited by that ancestor's size. (I.e. only used in constraining on width or height cases) */
	private final int parentId;
	
	/**Extra multiple to expand or shrink the width calculation by */
	private final double widthRatio;
	
	/**Extra multiple to expand or shrink the height calculation by */
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of the aspectMatch flags sets heightFollowsWidth and bit 0x2 sets
		// widthFollowsHeight. A value of 3 sets both, which fits the image inside the available
		// box.
		heightFollowsWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x1) == 0x1);
		widthFollowsHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 0x2) == 0x2);
		// -1 means no ancestor. The ancestor limit is applied only when a ratio also differs from
		// 1.0, so an id with both ratios at 1.0 is ignored.
		parentId = attributes.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// Every attribute must be read before this line, because the TypedArray must not be used
		// after recycle().
		attributes.recycle();
	}
	
	/**
	 * This manages scaling
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

		// Content area is the spec size minus padding. Sizes in an UNSPECIFIED spec can be 0, so
		// derived sizes then come out as just the padding.
		double w = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		double h = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;

        // check to see if we need to scale against parent
        if ((parentId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // check our parents
            ViewParent parent = getParent();
            // Walks up only through View parents. If no ancestor has parentId, the loop ends at
            // the non-View root and w and h stay as given.
            while (parent instanceof View) {
                View ancestor = (View) parent;
                if (ancestor.getId() == parentId) {
                    ViewGroup.LayoutParams lp = ancestor.getLayoutParams();
                    if (lp != null) {
                        double matchW = -1;
                        // Only a fixed pixel size counts. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
                        // fall back to the measured size, which is 0 before the ancestor's first
                        // measure.
                        if (lp.width > 0) {
                            matchW = lp.width;
                        } else {
                            // fall back to measured width
                            matchW = ancestor.getMeasuredWidth();
                        }
                        // scale, and subtract our padding
                        matchW *= widthRatio;
                        // Example: ancestor 400 px wide, widthRatio 0.5 and padding 20 give matchW
                        // = 180.
                        matchW -= paddingWidth;

                        double matchH = -1;
                        if (lp.height > 0) {
                            matchH = lp.height;
                        } else {
                            // fall back to measured height
                            matchH = ancestor.getMeasuredHeight();
                        }

                        // scale, and subtract our padding
                        matchH *= heightRatio;
                        matchH -= paddingHeight;

                        // don't expand the change beyond the non-scaled width/height
                        if (matchW > 0 && (w > matchW)) {
                            w = matchW;
                        }

                        if (matchH > 0 && (h > matchH)) {
                            h = matchH;
                        }
                    }
                    // Only the nearest ancestor with a matching id is used.
                    break;
                }
                // keep looking
                parent = ancestor.getParent();
            }

        }

        Drawable d = getDrawable();
		
		// If we have a drawable we can manipulate size
		if (d != null) {
			if (heightFollowsWidth && widthFollowsHeight) {
				final double iw = d.getIntrinsicWidth();
				final double ih = d.getIntrinsicHeight();
				// getIntrinsicWidth/Height return -1 for drawables with no intrinsic size, which
				// would break the ratio.
				if (iw > 0 && ih > 0) {
					// Pick minimum of width and height scales
					final double scale = Math.min(Math.abs(w/iw), Math.abs(h/ih));
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(iw*scale+0.5) + paddingWidth, MeasureSpec.EXACTLY), 
						MeasureSpec.makeMeasureSpec((int)(ih*scale+0.5) + paddingHeight, MeasureSpec.EXACTLY)
					);
				} else {
					// no image - pass through
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (heightFollowsWidth) {
				final double w2 = d.getIntrinsicWidth();
				if (w2 > 0) {
					// scale the height by the image's ratio
					super.onMeasure(
						widthMeasureSpec, 
						MeasureSpec.makeMeasureSpec((int)(0.5 + w * d.getIntrinsicHeight() / w2) + paddingHeight, MeasureSpec.EXACTLY)
					);
				} else {
					// no image - pass through
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (widthFollowsHeight) {
				final double h2 = d.getIntrinsicHeight();
				if (h2 > 0) {
					// scale the width by the image's ratio
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(0.5 + h * d.getIntrinsicWidth() / h2) + paddingWidth, MeasureSpec.EXACTLY),
						heightMeasureSpec 
					);
				} else {
					// no image - pass through
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// no rescaling of image - pass through
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			// current drawable is null - pass through
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
