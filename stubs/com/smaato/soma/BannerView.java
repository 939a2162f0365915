// Stand-in for the Smaato ad banner: a plain box that shows where the banner sits. It loads no ads.
package com.smaato.soma;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class BannerView extends TextView {
	private final AdSettings settings = new AdSettings();

	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.DKGRAY);
		setTextColor(Color.WHITE);
	}

	/** The banner's ad settings. */
	public AdSettings b() {
		return settings;
	}

	/** Loads a banner: the stand-in only says where it would be. */
	public void a(boolean async) {
		setText("Ad banner");
	}

	/** Turns automatic reloading on (the screen shows) or off (it pauses). */
	public void b(boolean autoReload) {
	}

	/** Publisher and ad space settings: the stand-in has none to set. */
	public static final class AdSettings {
		public void b() {
		}

		public void d() {
		}
	}
}
