// Stand-in for the SVG library's loader that the app shipped under this name: it hands the
// parsing on to com.caverock:androidsvg.
package com.c.a;

import android.content.res.Resources;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

public final class d {
	/** Parses the SVG in res/raw under rawId. */
	public static b a(Resources resources, int rawId) {
		try {
			return new b(SVG.getFromResource(resources, rawId));
		} catch (SVGParseException e) {
			throw new IllegalArgumentException("Bad SVG resource " + rawId, e);
		}
	}
}
