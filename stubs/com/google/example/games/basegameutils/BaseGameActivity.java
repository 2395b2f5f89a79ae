// Stand-in for the games services' sample base activity: there is no account service here, so a
// sign-in that the user starts always connects at once.
package com.google.example.games.basegameutils;

import android.app.Activity;

import com.google.android.gms.common.api.GoogleApiClient;

public abstract class BaseGameActivity extends Activity {
	/**
	 * Nothing connects when the activity starts, unlike the sample's helper, which tries to sign
	 * in on start.
	 */
	private final GoogleApiClient client = new GoogleApiClient();

	public abstract void onSignInSucceeded();

	public abstract void onSignInFailed();

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void beginUserInitiatedSignIn() {
		client.connect();
		onSignInSucceeded();
	}

	public void signOut() {
		client.disconnect();
	}
}
