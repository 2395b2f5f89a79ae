// Stand-in for the games services client: connected or not, nothing more.
package com.google.android.gms.common.api;

public class GoogleApiClient {
	private boolean connected;

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Connects before returning; the library's client connects asynchronously and reports through
	 * its callbacks.
	 */
	public void connect() {
		connected = true;
	}

	public void disconnect() {
		connected = false;
	}
}
