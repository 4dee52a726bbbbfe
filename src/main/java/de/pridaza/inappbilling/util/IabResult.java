/*
 * Wraps one response code: 0 is success and every other value, the helper's negative codes
 * included, is failure. getMessage shows only the number.
 */
package de.pridaza.inappbilling.util;

public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return "response " + mResponse;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}
}
