/*
 * Runs a stored action when called back with Boolean true; a false or null value leaves it unrun,
 * and the exception argument is ignored.
 */
package ru.valnovo.menu;

import com.scoreloop.client.android.core.model.Continuation;

final class LoginCheckContinuation implements Continuation {
	private final Runnable action;

	LoginCheckContinuation(Runnable action) {
		this.action = action;
	}

	@Override
	public final void withValue(Object valueObj, Exception exception) {
		final Boolean value = (Boolean) valueObj;
		if (value != null && value.booleanValue()) {
			action.run();
		}
	}
}
