/*
 * Parameterized base for both test classes. Each test runs once per store, with ANDROID_ID set to
 * "udid-<store>" and the server property set to loopback beforehand; launch, awaitSender and
 * profiled give tests a launch, a wait for the sender and the flag it leaves.
 */
package com.rentevo.illusia;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.rentevo.nexus2.NexusGLActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameter;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Launches one store build as Android does, its profile server pointed at this machine. */
public abstract class StoreLaunch {
	/**
	 * "{0}" names each run after its store, e.g. launchSendsTheProfile[kt].
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> stores() {
		return Arrays.asList(new Object[][] {
				{"kt", com.rentevo.illusia.kt.IllusiaActivity.class},
				{"lgu", com.rentevo.illusia.lgu.IllusiaActivity.class},
				{"skt", com.rentevo.illusia.skt.IllusiaActivity.class}});
	}

	@Parameter(0)
	public String store;

	@Parameter(1)
	public Class<? extends NexusGLActivity> launcher;

	@Before
	public void pointAtThisMachine() {
		System.setProperty("illusia.profile.server", "127.0.0.1");
		setUdid("udid-" + store);
	}

	protected void setUdid(String udid) {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, udid);
	}

	protected NexusGLActivity launch() {
		// setup() drives create, start and resume, so onCreate runs and starts the sender before
		// this returns.
		return Robolectric.buildActivity(launcher).setup().get();
	}

	/** The sender runs on AsyncTask's serial executor: a task queued after it runs once it is done. */
	protected void awaitSender() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// Fails the test with "sender still running" if the queue has not drained within 30 s.
		assertTrue("sender still running", done.await(30, TimeUnit.SECONDS));
	}

	protected static boolean profiled(NexusGLActivity activity) {
		// Reads false when the key was never written. getPreferences names its file after the
		// activity's class, so a later launch of the same launcher reads the same flag.
		return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("profiled", false);
	}
}
