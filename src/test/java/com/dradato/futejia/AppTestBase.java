/*
 * Base for the app's Robolectric tests. For each test class it starts one AppServer from
 * stubs/appserver and puts the server's origin into HttpUtils.SERVER_PROPERTY, so the app's
 * requests go to it. Subclasses start activities through start, which keeps their controllers so
 * that destroyActivities can tear them down after each test. waitFor drives the main looper until
 * an asynchronous answer lands. The other helpers set up device state (a location fix,
 * connectivity, a signed-in mdn) and read back what the app did.
 */
package com.dradato.futejia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dradato.futejia.utils.ToolsUtils;
import com.lidroid.xutils.HttpUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import appserver.AppServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app under Robolectric against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static AppServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = AppServer.start(new File("stubs/appserver"), 0);
		System.setProperty(HttpUtils.SERVER_PROPERTY, server.origin());
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, while requests come back. */
	protected static void waitFor(BooleanSupplier condition) {
		// The limit is ten seconds overall. Each round first idles the main looper so posted
		// callbacks run, then checks the condition, then sleeps 20 ms to let request threads
		// finish. A condition that is already true therefore passes on the first round without any
		// sleep.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Gives the device a location fix (a point in Baidu's coordinates, as the app reads it). */
	protected static void setFix(double lat, double lon) {
		LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// Stamped with the current time rather than left at zero.
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
	}

	/**
	 * Saved when the device goes offline and restored when it comes back. It is static, so it
	 * carries across tests, and a setOnline(true) before any setOnline(false) sets the active
	 * network to null.
	 */
	private static NetworkInfo network;

	/** Takes the device off the network, or puts it back. */
	protected static void setOnline(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			network = manager.getActiveNetworkInfo();
		}
		shadowOf(manager).setActiveNetworkInfo(online ? network : null);
	}

	/** A GET to the server stand-in, as the device with uuid test-uuid and this mdn. */
	protected static String call(String pathAndQuery, String mdn) throws Exception {
		// No timeout is set. On an HTTP error status, getInputStream throws, so a failing call
		// fails the test.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.origin() + pathAndQuery).openConnection();
		c.setRequestProperty("uuid", "test-uuid");
		c.setRequestProperty("mdn", mdn);
		return new String(c.getInputStream().readAllBytes(), "UTF-8");
	}

	/** Binds mdn on the server as LoginActivity does, and signs the app in. */
	protected static void bind(String mdn) throws Exception {
		// sendCode runs first, so that server.codeFor has a code for this mdn to hand to bind.
		call("/service/user/sendCode", mdn);
		call("/service/user/bind?checkCode=" + server.codeFor(mdn), mdn);
		signIn(mdn);
	}

	protected static void signIn(String mdn) {
		// Only writes the two preferences the app checks and never contacts the server, so a test
		// can sign in with an mdn that was never bound.
		ToolsUtils.setBoolean(app(), "ISBIND", true);
		ToolsUtils.setString(app(), "mdn", mdn);
	}

	/**
	 * Controllers of the activities opened by start; emptied after every test.
	 */
	private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Ends a started activity, as the system does once it has left. */
	protected static void destroy(Activity activity) {
		// Removal goes through the iterator so the list can change while it is walked. An activity
		// that start did not open is ignored.
		for (Iterator<ActivityController<?>> i = started.iterator(); i.hasNext();) {
			ActivityController<?> controller = i.next();
			if (controller.get() == activity) {
				controller.pause().stop().destroy();
				i.remove();
			}
		}
	}

	/** Ends the test's activities, so that none of them hears the next test's broadcasts. */
	@After
	public void destroyActivities() {
		// Each teardown is caught on its own, so one controller that fails does not keep the rest
		// alive.
		for (ActivityController<?> controller : started) {
			try {
				controller.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already destroyed
			}
		}
		started.clear();
	}

	protected static Intent next(Activity activity) {
		// Each call takes the next recorded intent off the queue; null once none are left.
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The texts of the visible views below root. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		// A subtree that is not VISIBLE adds nothing. A TextView with text is a leaf, and an empty
		// one adds nothing. Groups are walked depth-first in child order, so visible texts "可用"
		// and "48分钟" join to "可用48分钟".
		if (root.getVisibility() != View.VISIBLE) {
			return texts;
		}
		if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
			texts.add(((TextView) root).getText().toString());
		} else if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
			}
		}
		return texts;
	}
}
