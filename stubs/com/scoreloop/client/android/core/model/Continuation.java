// Stand-in for Scoreloop's callback type: the answer to an asynchronous request.
package com.scoreloop.client.android.core.model;

public interface Continuation {
	void withValue(Object value, Exception exception);
}
