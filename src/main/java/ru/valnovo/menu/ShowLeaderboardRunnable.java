/*
 * Opens the leaderboard screen when run; MenuActivity passes it to runAfterLogin, so it runs
 * either directly or after a true callback.
 */
package ru.valnovo.menu;

import android.content.Intent;

import com.scoreloop.client.android.ui.LeaderboardsScreenActivity;

final class ShowLeaderboardRunnable implements Runnable {
	final MenuActivity activity;

	ShowLeaderboardRunnable(MenuActivity activity) {
		this.activity = activity;
	}

	public final void run() {
		final Intent i = new Intent(activity.getApplicationContext(),
				LeaderboardsScreenActivity.class);
		activity.startActivity(i);
	}
}
