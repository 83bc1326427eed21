// Part of the in-app billing helper's stand-in (see IabHelper): the outcome of one call.
package com.android.billing.util;

public class IabResult {
	private final boolean success;

	IabResult(boolean success) {
		this.success = success;
	}

	public boolean isSuccess() {
		return success;
	}

	public boolean isFailure() {
		return !success;
	}

	@Override
	public String toString() {
		return success ? "success" : "failure";
	}
}
