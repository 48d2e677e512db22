/*
 * Each rule test launches the store build against ProfileServer, against a socket that never
 * answers, or with nothing listening, then waits with awaitSender and checks which profiles
 * arrived and the activity's "profiled" flag. Launches within one test share that flag, so the
 * later ones see what the earlier ones left.
 */
package com.rentevo.illusia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.rentevo.nexus2.NexusGLActivity;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ProfileServer;

/** The rules each store's sender rests on, through the launch of that store's build. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProfileRulesTest extends StoreLaunch {
	@Test
	public void onceProfiledALaterLaunchSendsNothing() throws Exception {
		try (ProfileServer server = new ProfileServer()) {
			launch();
			awaitSender();
			// poll removes the first launch's profile, so the isEmpty check below sees only what
			// the second launch sent.
			assertNotNull(server.profiles.poll());

			launch();
			awaitSender();
			assertTrue(server.profiles.isEmpty());
		}
	}

	@Test
	public void noActiveNetworkSendsNothing() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the expectation is that no frame is sent and the flag stays
		// false, leaving a later launch free to try again.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		try (ProfileServer server = new ProfileServer()) {
			NexusGLActivity activity = launch();
			awaitSender();
			assertTrue(server.profiles.isEmpty());
			assertFalse(profiled(activity));
		}
	}

	@Test
	public void withoutAReplyTheNextLaunchTriesAgain() throws Exception {
		// Nothing listens: the connection is refused.
		NexusGLActivity refused = launch();
		awaitSender();
		assertFalse(profiled(refused));

		// Binds the same loopback port that ProfileServer uses, so the sender connects here. The
		// timeout makes accept throw after 30 s if no connection comes, instead of hanging.
		try (ServerSocket silent = new ServerSocket(ProfileServer.PORT, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(30000);
			NexusGLActivity activity = launch();
			// Accepts and at once closes, so the sender's connection ends with no reply frame.
			silent.accept().close();
			awaitSender();
			assertFalse(profiled(activity));
		}

		try (ProfileServer server = new ProfileServer()) {
			NexusGLActivity activity = launch();
			awaitSender();
			assertNotNull(server.profiles.poll());
			assertTrue(profiled(activity));
		}
	}

	@Test
	public void aLongUdidIsCutAndLaterFieldsKeepTheirOffsets() throws Exception {
		// 200 'u' characters, more than the 128-byte udid field that decode reads.
		String udid = new String(new char[200]).replace('\0', 'u');
		setUdid(udid);
		try (ProfileServer server = new ProfileServer()) {
			launch();
			ProfileServer.Profile profile = server.profiles.poll(30, TimeUnit.SECONDS);
			awaitSender();

			// decode reads fixed widths: the command at body bytes 0..1, udid 2..129, GID
			// 130..133, appType 134 and the OS version from 135. If the udid ran past 128 bytes,
			// these later fields would decode as 'u's.
			assertEquals(udid.substring(0, 128), profile.udid);
			assertEquals(Build.VERSION.RELEASE, profile.osVersion);
			assertEquals(Build.MODEL, profile.deviceType);
			assertEquals("1.0", profile.appVersion);
		}
	}
}
