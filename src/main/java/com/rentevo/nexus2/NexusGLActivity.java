package com.rentevo.nexus2;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the engine's activity: its GL renderer is not part of this client. It keeps only
 * what the store builds use, the running activity in myActivity.
 */
public class NexusGLActivity extends Activity {
	public static NexusGLActivity myActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set on every onCreate, so it always holds the most recently created activity, including
		// relaunches.
		myActivity = this;
	}
}
