// Stand-in for Scoreloop's UI entry point, the sign-in and leaderboard service. It signs in
// locally once the player agrees; no account or server is involved.
package com.scoreloop.client.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.scoreloop.client.android.core.model.Continuation;

public final class p {
	/** Set by the app from its premium flag. */
	public static boolean a;

	private static final Manager manager = new Manager();

	public static Manager b() {
		return manager;
	}

	public static final class Manager {
		private boolean signedIn = false;

		/** Whether the player must first sign in. */
		public boolean b() {
			return !signedIn;
		}

		/** Asks the player to sign in, then answers the continuation with true or false. */
		public void a(Activity activity, final Continuation continuation) {
			new AlertDialog.Builder(activity).setMessage("Sign in to see the leaderboards?")
					.setPositiveButton("Sign in", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							signedIn = true;
							continuation.withValue(Boolean.TRUE, null);
						}
					}).setNegativeButton("Not now", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							continuation.withValue(Boolean.FALSE, null);
						}
					}).show();
		}

		/** Called when the menu first opens; the stand-in has nothing to start. */
		public void a() {
		}
	}
}
