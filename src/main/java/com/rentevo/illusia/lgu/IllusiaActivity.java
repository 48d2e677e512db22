package com.rentevo.illusia.lgu;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.rentevo.nexus2.NexusGLActivity;

/**
 * Launcher of this store's build: sends the device's profile through this package's
 * ProfileSender, which does so once per install.
 */
public class IllusiaActivity extends NexusGLActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs first, so myActivity is already this activity when the sender is built and started.
		super.onCreate(savedInstanceState);

		ProfileSender sender = new ProfileSender();
		sender.udid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		sender.deviceOsVersion = Build.VERSION.RELEASE;
		sender.deviceType = Build.MODEL;
		try {
			// If the lookup fails, appVersion stays unset and the profile is still sent.
			sender.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		sender.execute();
	}
}
