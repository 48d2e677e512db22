/*
 * Launches each store's build once against ProfileServer, then checks the decoded frame field by
 * field and the "profiled" flag the launch leaves.
 */
package com.rentevo.illusia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.rentevo.nexus2.NexusGLActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import stubs.ProfileServer;

/** Each store build, launched, sends the device's profile to the stand-in profile server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ProfileSendJobTest extends StoreLaunch {
	@Test
	public void launchSendsTheProfile() throws Exception {
		try (ProfileServer server = new ProfileServer()) {
			NexusGLActivity activity = launch();
			// Waits up to 30 s for the frame and yields null if none came.
			ProfileServer.Profile profile = server.profiles.poll(30, TimeUnit.SECONDS);
			awaitSender();

			assertNotNull("no profile arrived", profile);
			// 273 = 2 length + 2 command + 128 udid + 4 GID + 1 appType + 10 OS + 16 device + 10
			// app + 100 token, the widths decode reads.
			assertEquals(273, profile.frameLength);
			assertEquals(0x010E, profile.command);
			// Matches the ANDROID_ID that pointAtThisMachine wrote for this store.
			assertEquals("udid-" + store, profile.udid);
			assertEquals(Build.VERSION.RELEASE, profile.osVersion);
			assertEquals(Build.MODEL, profile.deviceType);
			assertEquals("1.0", profile.appVersion);
			assertTrue(profiled(activity));
		}
	}
}
