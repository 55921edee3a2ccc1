package com.dradato.futejia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dradato.futejia.ui.AboutFuTeJiaActivity;
import com.dradato.futejia.ui.CreditActivity;
import com.dradato.futejia.ui.FreeWifiActivity;
import com.dradato.futejia.ui.FuTePlusActivity;
import com.dradato.futejia.ui.GuideActivity;
import com.dradato.futejia.ui.ImagePagerActivity;
import com.dradato.futejia.ui.LoginActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.ui.StoreDetailActivity;
import com.dradato.futejia.ui.UserAdviceActivity;
import com.dradato.futejia.ui.UserInfoActivity;
import com.dradato.futejia.utils.ToolsUtils;
import com.lidroid.xutils.HttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

public class ScreensTest extends AppTestBase {
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void theGuideAgreementEnablesStartAndItsLinksOpenTheirPages() {
		GuideActivity guide = start(GuideActivity.class, null);
		View start = guide.findViewById(R.id.btn_guide_start);
		((ViewPager) guide.findViewById(R.id.viewPager)).setCurrentItem(1);
		assertEquals(View.VISIBLE, guide.findViewById(R.id.ll_guide).getVisibility());
		assertFalse(start.isEnabled());
		guide.findViewById(R.id.iv_guide_agree).performClick();
		assertTrue(start.isEnabled());

		guide.findViewById(R.id.tv_guide_yssm).performClick();
		Intent privacy = next(guide);
		assertEquals(FuTePlusActivity.class.getName(), privacy.getComponent().getClassName());
		FuTePlusActivity page = start(FuTePlusActivity.class, privacy);
		assertEquals("隐私说明", text(page, R.id.tv_title));
		assertEquals("https://www.service.example/privacy.html",
				shadowOf((WebView) page.findViewById(R.id.wv_futeplus)).getLastLoadedUrl());

		start.performClick();
		assertTrue(ToolsUtils.getBoolean(app(), "IsGuide"));
		assertEquals(MainActivity.class.getName(), next(guide).getComponent().getClassName());
	}

	@Test
	public void signInRefusesABadPhoneThenBindsWithTheServersCode() {
		MainActivity home = start(MainActivity.class, null);
		home.findViewById(R.id.btn_left_login).performClick();
		LoginActivity login = start(LoginActivity.class, next(home));
		EditText phone = login.findViewById(R.id.et_login_userPhone);
		phone.setText("12345678901");
		login.findViewById(R.id.tv_login_yzm).performClick();
		assertEquals("输入的手机号码格式不正确，请重新输入！", ShadowToast.getTextOfLatestToast());

		phone.setText("13900001111");
		login.findViewById(R.id.tv_login_yzm).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("59秒后可重新发送", text(login, R.id.tv_login_yzm));
		assertFalse(login.findViewById(R.id.tv_login_yzm).isEnabled());

		EditText code = login.findViewById(R.id.et_login_verifyNumber);
		View signInButton = ((ViewGroup) phone.getParent()).getChildAt(3);// android:onClick="login"
		code.setText("111111".equals(server.codeFor("13900001111")) ? "222222" : "111111");
		signInButton.performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ToolsUtils.getBoolean(app(), "ISBIND"));

		code.setText(server.codeFor("13900001111"));
		signInButton.performClick();
		waitFor(login::isFinishing);
		assertTrue(ToolsUtils.getBoolean(app(), "ISBIND"));
		assertEquals("13900001111", ToolsUtils.getString(app(), "mdn"));
	}

	@Test
	public void signInOpenedOfflineSendsTheCodeOnceOnline() {
		setOnline(false);
		LoginActivity login = start(LoginActivity.class, null);
		setOnline(true);
		((EditText) login.findViewById(R.id.et_login_userPhone)).setText("13900001111");
		login.findViewById(R.id.tv_login_yzm).performClick();
		waitFor(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackRefusesEmptyTextAndClearsSentText() {
		UserAdviceActivity advice = start(UserAdviceActivity.class, null);
		advice.findViewById(R.id.btn_user_advice_submit).performClick();
		assertEquals("请附上您宝贵的意见哦", ShadowToast.getTextOfLatestToast());
		EditText text = advice.findViewById(R.id.et_user_advice);
		text.setText("充电宝 很好用");
		advice.findViewById(R.id.btn_user_advice_submit).performClick();
		waitFor(() -> "提交成功,感谢您的反馈".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text.getText().toString());
		assertTrue(server.feedback.contains("充电宝 很好用"));
	}

	@Test
	public void aboutShowsTheVersionAndALink() {
		AboutFuTeJiaActivity about = start(AboutFuTeJiaActivity.class, null);
		assertEquals("伏特加 1.0", text(about, R.id.tv_about_version));
		TextView site = about.findViewById(R.id.tv_about_gw);
		URLSpan[] links = ((Spanned) site.getText()).getSpans(0, site.length(), URLSpan.class);
		assertEquals("http://www.sample-vendor.example", links[0].getURL());
		assertTrue(site.getMovementMethod() != null);
	}

	private static StoreDetailActivity shop(String storeId, float distance) {
		ToolsUtils.setString(app(), "storeId", storeId);
		ToolsUtils.setFloat(app(), "Distance", distance);
		StoreDetailActivity detail = start(StoreDetailActivity.class, null);
		waitFor(() -> detail.findViewById(R.id.ll_store_detail).getVisibility() == View.VISIBLE);
		return detail;
	}

	@Test
	public void theShopPageShowsTheShopAndPagesItsPhotos() {
		StoreDetailActivity detail = shop("1001", 1500);
		assertEquals("老码头咖啡", text(detail, R.id.tv_title));
		assertEquals("(距您2km)", text(detail, R.id.tv_store_detail_diatance));
		assertEquals("地址 :中山东二路1号", text(detail, R.id.tv_store_detail_address));
		assertEquals("可用充电宝个数:5个", text(detail, R.id.tv_store_detail_battery_count));// 5 of 8 free
		detail.findViewById(R.id.iv_store_detail).performClick();
		Intent photos = next(detail);
		assertEquals(ImagePagerActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(2, photos.getStringArrayExtra("image_urls").length);

		ImagePagerActivity pager = start(ImagePagerActivity.class, photos);
		assertEquals("1/2", text(pager, R.id.indicator));
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
		assertEquals("2/2", text(pager, R.id.indicator));

		detail.findViewById(R.id.btn_store_detail_goshop).performClick();
		assertEquals("geo:31.2304,121.4904?q=" + Uri.encode("中山东二路1号"), next(detail).getData().toString());
	}

	@Test
	public void aShopWithoutPhotosSaysSoAndARightSwipeCloses() {
		StoreDetailActivity detail = shop("1003", 850.4f);
		assertEquals("(距您850m)", text(detail, R.id.tv_store_detail_diatance));
		detail.findViewById(R.id.iv_store_detail).performClick();
		assertEquals("此商户暂时未上传环境照片哦", ShadowToast.getTextOfLatestToast());
		assertNull(next(detail));

		long t = SystemClock.uptimeMillis();
		detail.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		detail.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 100, 0));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void aShopAnswerWithoutDataOrNotInJsonLeavesThePageLoading() throws Exception {
		ToolsUtils.setString(app(), "storeId", "9999");// no such shop: result 1 and no data
		StoreDetailActivity missing = start(StoreDetailActivity.class, null);
		long answered = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > answered);
		assertEquals(View.VISIBLE, missing.findViewById(R.id.pb_store_detail).getVisibility());

		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		proxy.createContext("/", exchange -> {// a proxy's error page
			byte[] page = "<html><body>Bad Gateway</body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		proxy.start();
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:" + proxy.getAddress().getPort());
		try {
			start(StoreDetailActivity.class, null);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("网络不可用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		} finally {
			System.setProperty(HttpUtils.SERVER_PROPERTY, server.origin());
			proxy.stop(0);
		}
	}

	@Test
	public void freeWifiMatchesTheScanAfterWifiIsOnAndStopsLocatingWhenClosed() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		shadowOf(wifi).setScanResults(new java.util.ArrayList<>());// nothing scanned while Wi-Fi is off
		FreeWifiActivity activity = start(FreeWifiActivity.class, null);// no fix yet
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("LaoMaTou-Free", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2412)));
		double[] bd = ToolsUtils.bd_encrypt(31.2305, 121.4905);
		setFix(bd[0], bd[1]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(activity::isFinishing);
		assertEquals("wifi连接成功,尽情的使用吧", ShadowToast.getTextOfLatestToast());

		String lat = ToolsUtils.getString(app(), "WIFI_LAT");
		destroy(activity);
		setFix(31.30, 121.60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(lat, ToolsUtils.getString(app(), "WIFI_LAT"));
	}

	@Test
	public void freeWifiJoinsAScannedHotspotThatTheServerLists() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("Home", "00:11:22:33:44:55", "", -50, 2412),
				ShadowScanResult.newInstance("LaoMaTou-Free", "00:11:22:33:44:66", "[WPA2-PSK]", -60, 2412)));
		double[] bd = ToolsUtils.bd_encrypt(31.2305, 121.4905);// beside the coffee shop
		setFix(bd[0], bd[1]);
		FreeWifiActivity activity = start(FreeWifiActivity.class, null);
		waitFor(activity::isFinishing);
		assertEquals("wifi连接成功,尽情的使用吧", ShadowToast.getTextOfLatestToast());
		WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
		assertEquals("\"LaoMaTou-Free\"", joined.SSID);
		assertEquals("\"coffee2016\"", joined.preSharedKey);
		assertTrue(shadowOf(wifi).isNetworkEnabled(joined.networkId));
	}

	@Test
	public void freeWifiFarFromEveryHotspotSaysSorry() {
		WifiManager wifi = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance("LaoMaTou-Free", "00:11:22:33:44:66", "", -60, 2412)));
		setFix(31.30, 121.60);
		FreeWifiActivity activity = start(FreeWifiActivity.class, null);
		waitFor(activity::isFinishing);
		assertEquals("抱歉,您附近暂无可用wifi", ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getConfiguredNetworks().isEmpty());
	}

	@Test
	public void thePointsMallsActionsReachTheMenusListener() {
		signIn("13812345678");
		MainActivity home = start(MainActivity.class, null);
		home.findViewById(R.id.rl_left_frag_jf).performClick();
		Intent mall = next(home);
		CreditActivity credit = start(CreditActivity.class, mall);
		WebView page = credit.findViewById(R.id.wv_scoreshop);
		assertEquals("https://api.sample-vendor.example/app/point/index?mdn=13812345678", shadowOf(page).getLastLoadedUrl());
		assertEquals(0xFF4CB648, ((ColorDrawable) ((View) credit.findViewById(R.id.tv_title).getParent()).getBackground()).getColor());
		CreditActivity.CreditsBridge bridge = (CreditActivity.CreditsBridge) shadowOf(page).getJavascriptInterface(CreditActivity.JS_INTERFACE);
		bridge.shareClick("https://mall/item", "https://mall/t.png", "好物", "副标题");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("分享信息", shadowOf(dialog).getTitle().toString());
		assertEquals("标题：好物", dialog.getListView().getAdapter().getItem(0).toString());
	}

	@Test
	public void myRecordsListTheUsersChargesAndShares() throws Exception {
		bind("13700002222");
		call("/service/charger/report?sessionId=1&actionId=2&uid=A1B2C3D4E5F6", "13700002222");
		call("/app/user/share?appType=WechatSession&storeId=1001", "13700002222");
		MainActivity home = start(MainActivity.class, null);
		home.findViewById(R.id.ll_left_frag_login).performClick();
		UserInfoActivity records = start(UserInfoActivity.class, next(home));
		ListView list = records.findViewById(R.id.lv_battery);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("分享到WechatSession", ((TextView) newest.findViewById(R.id.tv_battery_record_name)).getText().toString());
		assertEquals("+5伏特", ((TextView) newest.findViewById(R.id.tv_battery_num)).getText().toString());
		View charge = list.getAdapter().getView(1, null, list);
		assertEquals("老码头咖啡", ((TextView) charge.findViewById(R.id.tv_battery_record_name)).getText().toString());
	}
}
