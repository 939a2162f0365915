// Stand-in for the SVG library's parsed picture that the app shipped under this name.
package com.c.a;

import android.graphics.Picture;

import com.caverock.androidsvg.SVG;

public final class b {
	private final Picture picture;

	b(SVG svg) {
		picture = svg.renderToPicture();
	}

	/** The SVG drawn at its own size. */
	public Picture a() {
		return picture;
	}
}
