/*
 * Runs the app's launch path end to end under Robolectric. start() first brings up the local
 * AppServer, publishes its origin and plants a GPS fix. It then resolves the manifest's launcher
 * activity and launches it through show(), following any activity that starts a successor and
 * finishes. It prints the last activity's class and visible texts, then stops the server.
 */
package com.dradato.futejia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppServer;

import java.io.File;

/**
 * Starts the app as a user does, with Robolectric as the Android host: the server stand-in runs on
 * this machine, the device has a location fix, and the manifest's launcher activity is launched.
 * Prints the activity shown and the texts of its visible views.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		AppServer server = AppServer.start(new File("stubs/appserver"), 0);
		// Set before any activity is built, so code that reads this property during start-up
		// already sees the server's origin.
		System.setProperty(HttpUtils.SERVER_PROPERTY, server.origin());
		Context app = RuntimeEnvironment.getApplication();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.2363);
		fix.setLongitude(121.4800);
		// After this, a last-known-location query for the GPS provider returns this fix instead of
		// nothing.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// get(0) takes the first match and throws when the package declares no launcher activity.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		Activity shown = show(launch.setClassName(app, launcher.activityInfo.name));
		// The launcher hands on to the next screen and finishes, as it does on a phone.
		for (Intent next; shown.isFinishing() && (next = shadowOf(shown).getNextStartedActivity()) != null;) {
			shown = show(next);
		}
		// Gives background work such as HTTP callbacks a second to finish. idle() then runs
		// whatever they posted to the main looper before the screen is read.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Shown: " + shown.getClass().getName());
		print(shown.getWindow().getDecorView());
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static Activity show(Intent intent) throws ClassNotFoundException {
		// setup() drives the activity through create, start, resume and visible, so its views
		// exist as they would on screen.
		return Robolectric.buildActivity((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent)
				.setup().get();
	}

	private static void print(View view) {
		// A view that is INVISIBLE or GONE hides its whole subtree from the printout.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses print their labels, while empty texts and non-text
		// leaf views print nothing.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
