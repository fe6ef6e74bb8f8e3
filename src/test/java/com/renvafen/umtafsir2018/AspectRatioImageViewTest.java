/*
 * Measures AspectRatioImageView built from attribute sets around a 200x100 drawable, so a 2:1
 * ratio fixes the expected sizes. One test covers each aspectMatch flag alone and both together;
 * the other shows a named ancestor's width times widthRatio capping the width, and no cap once no
 * ancestor has that id.
 */
package com.renvafen.umtafsir2018;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).get();

	/** A view built from layout attributes, showing a 200x100 drawable. */
	private AspectRatioImageView view(String match, String parentId, String widthRatio) {
		// aspectMatch is given as its flag names, joined by "|" for both.
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMatch, match);
		if (parentId != null) {
			// parentId and widthRatio are only ever set together.
			attrs.addAttribute(R.attr.parentId, parentId).addAttribute(R.attr.widthRatio, widthRatio);
		}
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs.build());
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		return view;
	}

	private static int exactly(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
	}

	private static int atMost(int size) {
		return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
	}

	@Test
	public void followsTheDrawablesRatio() {
		AspectRatioImageView view = view("heightFollowsWidth", null, null);
		// 400 wide at 2:1 gives 200 high; the 1000 limit doesn't bind.
		view.measure(exactly(400), atMost(1000));
		assertEquals(400, view.getMeasuredWidth());
		assertEquals(200, view.getMeasuredHeight());

		view = view("widthFollowsHeight", null, null);
		// 150 high at 2:1 gives 300 wide.
		view.measure(atMost(1000), exactly(150));
		assertEquals(300, view.getMeasuredWidth());
		assertEquals(150, view.getMeasuredHeight());

		view = view("heightFollowsWidth|widthFollowsHeight", null, null);
		// 400 wide would need 200 high, over the exact 100, so the width drops to 100 * 2 = 200.
		view.measure(exactly(400), exactly(100));
		assertEquals(200, view.getMeasuredWidth());
		assertEquals(100, view.getMeasuredHeight());
	}

	@Test
	public void ancestorLimitsTheSize() {
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		// The ancestor is never measured or laid out; its only size is these 300x300 layout
		// params.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(300, 300));
		AspectRatioImageView view = view("heightFollowsWidth", "@id/recycler", "0.5");
		ancestor.addView(view);
		view.measure(exactly(400), atMost(1000));
		// 300 * 0.5 = 150 wide at most, so 75 high
		assertEquals(75, view.getMeasuredHeight());

		// an ancestor that is not there leaves the size as given
		ancestor.setId(R.id.toolbar);
		view.measure(exactly(400), atMost(1000));
		assertEquals(200, view.getMeasuredHeight());
	}
}
