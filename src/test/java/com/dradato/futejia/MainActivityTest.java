package com.dradato.futejia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.dradato.futejia.services.UpdateService;
import com.dradato.futejia.ui.AboutFuTeJiaActivity;
import com.dradato.futejia.ui.LoginActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.utils.ToolsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class MainActivityTest extends AppTestBase {
	private static MainActivity home() {
		return start(MainActivity.class, null);
	}

	private static void battery(int level) {
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level));
	}

	@Test
	public void deviceSignInStoresTheUserAndThePushToken() {
		home();
		waitFor(() -> !ToolsUtils.getString(app(), "Login_UserID").isEmpty());
		assertEquals(ToolsUtils.getString(app(), "uuid"), ToolsUtils.getString(app(), "Login_Uuid"));
		assertFalse(ToolsUtils.getString(app(), "XG_TOKEN").isEmpty());
	}

	@Test
	public void aNewServerVersionOffersTheUpdateWhichDownloadsAndInstalls() {
		server.setLatestVersion("1.1");
		MainActivity home = home();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("伏特加 1.1 已发布", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = shadowOf(home).getNextStartedService();
		if (!service.getComponent().getClassName().equals(UpdateService.class.getName())) {
			service = shadowOf(home).getNextStartedService();// the push service started first
		}
		assertEquals(UpdateService.class.getName(), service.getComponent().getClassName());
		assertTrue(service.getStringExtra("down_url").endsWith("/apk/futejia-1.1.apk"));

		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent install = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void theSameVersionOffersNoUpdate() throws Exception {
		server.setLatestVersion("1.0");
		home();
		Thread.sleep(500);
		waitFor(() -> !ToolsUtils.getString(app(), "Login_UserID").isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void lowBatteryWithAFixSendsOneReport() {
		battery(20);
		setFix(31.2363, 121.4800);
		int before = server.reports.size();
		home();
		waitFor(() -> server.reports.size() > before);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertEquals(before + 1, server.reports.size());
		Map<String, String> report = server.reports.get(before);
		assertEquals("20", report.get("electricity"));
		assertEquals(31.2303614, Double.parseDouble(report.get("lat")), 1e-7);// Baidu's point in GCJ-02
		assertEquals(121.4734636, Double.parseDouble(report.get("lon")), 1e-7);
	}

	@Test
	public void leavingHomeStopsItsLocationUpdates() {
		setFix(31.2363, 121.4800);
		MainActivity home = home();
		waitFor(() -> "31.2363".equals(ToolsUtils.getString(app(), "LAT")));
		destroy(home);
		setFix(31.30, 121.60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals("31.2363", ToolsUtils.getString(app(), "LAT"));
	}

	@Test
	public void batteryAboveTwentySendsNoReport() throws Exception {
		battery(21);
		setFix(31.2363, 121.4800);
		int before = server.reports.size();
		home();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(before, server.reports.size());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		MainActivity home = home();
		KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
		assertTrue(home.onKeyUp(KeyEvent.KEYCODE_BACK, up));
		assertEquals("再按一次回到桌面", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// after 2 s the hint comes again
		ShadowToast.reset();
		assertTrue(home.onKeyUp(KeyEvent.KEYCODE_BACK, up));
		assertEquals("再按一次回到桌面", ShadowToast.getTextOfLatestToast());
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(up);
		assertTrue(home.isFinishing());
	}

	@Test
	public void signedInMenuShowsLevelPhoneAndPoints() throws Exception {
		bind("13812345678");
		MainActivity home = home();
		home.findViewById(R.id.iv_content_left).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		TextView phone = home.findViewById(R.id.tv_left_phone);
		waitFor(() -> phone.getText().length() > 0);
		assertEquals("138****5678", phone.getText().toString());
		assertEquals("1", ((TextView) home.findViewById(R.id.tv_left_lv)).getText().toString());
		assertEquals("0伏特", ((TextView) home.findViewById(R.id.tv_left_zjf)).getText().toString());
		home.findViewById(R.id.iv_content_left).performClick();
		assertFalse(home.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void signedOutGatedEntriesOpenLoginButAboutOpens() {
		MainActivity home = home();
		for (int id : new int[] { R.id.rl_left_frag_jf, R.id.rl_left_frag_recommend, R.id.rl_left_frag_advice,
				R.id.ll_left_frag_login }) {
			home.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), next(home).getComponent().getClassName());
		}
		home.findViewById(R.id.rl_left_frag_about).performClick();
		assertEquals(AboutFuTeJiaActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void recommendSharesTheInviteLinkWithTheUserId() {
		signIn("13812345678");
		MainActivity home = home();
		waitFor(() -> !ToolsUtils.getString(app(), "Login_UserID").isEmpty());
		home.findViewById(R.id.rl_left_frag_recommend).performClick();
		AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(share);
		shadowOf(share).clickOnItem(0);
		Intent chooser = next(home);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
				.endsWith("gift.html?userID=" + ToolsUtils.getString(app(), "Login_UserID")));
	}
}
