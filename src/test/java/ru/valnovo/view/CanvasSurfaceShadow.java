/*
 * Makes a SurfaceView drawable in tests. getHolder and getFakeSurfaceHolder hand out one holder,
 * so the callbacks the view registers are the ones a test fires. Each lockCanvas call gives a new
 * canvas over a 320x480 bitmap.
 */
package ru.valnovo.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The device's display: a surface whose lockCanvas gives a canvas over a bitmap. */
@Implements(SurfaceView.class)
public class CanvasSurfaceShadow extends ShadowSurfaceView {
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.RGB_565));
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public FakeSurfaceHolder getFakeSurfaceHolder() {
		return holder;
	}
}
