package com.renvafen.umtafsir2018;

/** The attribute arrays of the app's own views. */
final class ViewAttrs {

	private ViewAttrs() {
	}

	static final class Styleable {

		private Styleable() {
		}

		/** 0 = aspectMatch (match flags), 1 = heightRatio, 2 = parentId (ancestor id), 3 = widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
