/*
 * Builds MenuActivity through its whole start-up and prints what the screen ended up with: the
 * menu entries, whether the ad banner shows and which screen the menu opened over itself. It
 * asserts nothing, so it reads as a snapshot of a first run.
 */
package ru.valnovo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.valnovo.menu.MenuActivity;

/**
 * Starts the launcher, MenuActivity, under Robolectric and prints what a new user sees:
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
		// Lets work posted during start-up finish before the menu is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter items = menu.getListView().getAdapter();
		System.out.println("Menu:");
		for (int i = 0; i < items.getCount(); i++)
			System.out.println("  " + items.getItem(i));
		System.out.println("Ad banner shown: " + (menu.findViewById(R.id.adv).getVisibility() == View.VISIBLE));
		// Null when nothing was started, hence the "nothing" branch.
		Intent opened = shadowOf(menu).getNextStartedActivity();
		System.out.println("Opened over it: " + (opened == null ? "nothing" : opened.getComponent().getShortClassName()));
	}
}
