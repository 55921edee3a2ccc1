/*
 * Tests the home screen's map and shop list, which MainActivity shows through its ContentFragment,
 * against the shops AppServer serves. home gives the device a fix near the shops before starting
 * the activity. tap and list drive the map markers and the pull-to-refresh list with synthetic
 * touches and clicks. The cases cover markers and their popup, a fix far from every shop, failed
 * requests retried at the next fix or page, starting offline, the list before any fix, paging, and
 * the path from the scan button through CaptureActivity to ChargeActivity.
 */
package com.dradato.futejia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.dradato.futejia.fragment.ContentFragment;
import com.dradato.futejia.ui.ChargeActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.ui.StoreDetailActivity;
import com.dradato.futejia.utils.ToolsUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lidroid.xutils.HttpUtils;
import com.zijunlin.Zxing.Demo.CaptureActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

public class ContentFragmentTest extends AppTestBase {
	private static MainActivity home() {
		setFix(31.2363, 121.4800);
		return start(MainActivity.class, null);
	}

	@Test
	public void aFixPutsTheShopsOnTheMapAndAPopupOpensTheShop() {
		MainActivity home = home();
		MapView map = home.findViewById(R.id.bmapView);
		// The map's own child plus one marker view per shop, 12 shops in all near this fix.
		waitFor(() -> map.getChildCount() == 1 + 12);
		tap(map, map.getChildAt(1));// the nearest shop's marker, the first of twelve
		View popup = map.getChildAt(map.getChildCount() - 1);
		assertEquals("人民广场茶室 距您181m", String.valueOf(popup.getContentDescription()));
		tap(map, popup);
		assertEquals(StoreDetailActivity.class.getName(), next(home).getComponent().getClassName());
		// Opening a shop stores its id in the storeId preference.
		assertEquals("1004", ToolsUtils.getString(app(), "storeId"));
	}

	@Test
	public void aFixFarFromEveryShopSaysSoOnTheMapAndInTheList() {
		setFix(39.9042, 116.4074);// Beijing, the shops are in Shanghai
		MainActivity home = start(MainActivity.class, null);
		waitFor(() -> "您附近暂无充电宝哦,我们正在努力覆盖中!!!".equals(ShadowToast.getTextOfLatestToast()));
		home.findViewById(R.id.iv_content_near).performClick();
		View hint = home.findViewById(R.id.iv_serch_ts);
		waitFor(() -> hint.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, home.findViewById(R.id.lv_serch_store).getVisibility());
	}

	@Test
	public void aFailedMapRequestIsMadeAgainAtTheNextFix() {
		// An unreachable origin makes the first request fail. The finally block restores the real
		// origin, so later requests in this test and in others reach the server.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
		MainActivity home;
		try {
			home = home();
			ContentFragment content = (ContentFragment) home.getSupportFragmentManager().findFragmentByTag(MainActivity.MAIN_FRAMENT_TAG);
			// the fragment's first fix has asked for the shops, and the answer has failed
			waitFor(() -> !ReflectionHelpers.<Boolean>getField(content, "isFirstLoc") && !ReflectionHelpers.<Boolean>getField(content, "isrequest"));
		} finally {
			System.setProperty(HttpUtils.SERVER_PROPERTY, server.origin());
		}
		MapView map = home.findViewById(R.id.bmapView);
		// Two seconds of looper time bring the next fix, which asks for the shops again and fills
		// the map.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> map.getChildCount() == 1 + 12);
	}

	@Test
	public void openedOfflineTheListAndMapLoadOnceTheNetworkIsBack() {
		setOnline(false);
		MainActivity home = home();
		MapView map = home.findViewById(R.id.bmapView);
		// Offline, no request is made and the map holds only its own child. Once the network is
		// back, the list loads at once.
		assertEquals(1, map.getChildCount());
		setOnline(true);
		assertEquals(10 + 2, list(home).getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		waitFor(() -> map.getChildCount() == 1 + 12);
	}

	@Test
	public void theListBeforeAnyFixSaysItIsLocating() {
		MainActivity home = start(MainActivity.class, null);
		home.findViewById(R.id.iv_content_near).performClick();
		assertEquals("正在定位,请稍后重试", ShadowToast.getTextOfLatestToast());
	}

	/** A finger on the middle of the child's place on the map. */
	private static void tap(View map, View child) {
		// Waits for layout so the child has a size, then touches its centre in map coordinates.
		// For example, a 40x60 child at (100, 200) is tapped at (120, 230). Down and up 50 ms
		// apart make a tap.
		waitFor(() -> child.getWidth() > 0);
		float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(MainActivity home) {
		home.findViewById(R.id.iv_content_near).performClick();
		ListView list = home.findViewById(R.id.lv_serch_store);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	@Test
	public void theListPagesTenShopsLoadsMoreRefreshesAndOpensAShop() {
		MainActivity home = home();
		ListView list = list(home);
		assertEquals(10 + 2, list.getAdapter().getCount());// with the header and the footer
		assertFalse(list.getAdapter().isEnabled(0));// a tap on the header is no shop
		// Position 0 is the header, so row 1 is the first shop.
		assertEquals("7个可用充电宝", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tv_store_battery_num)).getText());// 7 of 10 free
		// The footer loads the next page, which brings the list to 12 shops plus header and
		// footer.
		home.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> list.getAdapter().getCount() == 12 + 2);
		View header = (View) home.findViewById(R.id.xlistview_header_content).getParent();
		assertEquals(0, header.getHeight());// hidden until pulled

		long t = SystemClock.uptimeMillis();
		// A drag from y 10 to y 300 pulls the header down far enough to refresh. The refresh
		// reloads only the first page, so the count falls back to 10 shops.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 25, MotionEvent.ACTION_MOVE, 10, 30, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 300, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
		waitFor(() -> list.getAdapter().getCount() == 10 + 2);
		assertEquals(0, header.getHeight());// hidden again once the refresh ends

		// Position 2 is the second shop, because position 0 is the header.
		list.performItemClick(null, 2, 0);
		assertEquals(StoreDetailActivity.class.getName(), next(home).getComponent().getClassName());
		assertEquals("1007", ToolsUtils.getString(app(), "storeId"));
	}

	@Test
	public void aFailedLoadMoreAsksForTheSamePageAgain() {
		MainActivity home = home();
		ListView list = list(home);
		// The failed page must be asked for again: the next click brings 12 shops, and a third
		// click finds no more, leaving the count unchanged.
		System.setProperty(HttpUtils.SERVER_PROPERTY, "http://127.0.0.1:1");
		try {
			home.findViewById(R.id.xlistview_footer_content).performClick();
			waitFor(() -> home.findViewById(R.id.xlistview_footer_progressbar).getVisibility() == View.GONE);
		} finally {
			System.setProperty(HttpUtils.SERVER_PROPERTY, server.origin());
		}
		home.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> list.getAdapter().getCount() == 12 + 2);
		home.findViewById(R.id.xlistview_footer_content).performClick();
		waitFor(() -> "没有更多数据了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12 + 2, list.getAdapter().getCount());
	}

	@Test
	public void scanningWithBluetoothOffAsksFirstThenAQrCodeStartsCharging() throws Exception {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With the adapter off, the start button first asks; the positive button turns Bluetooth
		// on and opens the scanner.
		shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
		MainActivity home = home();
		home.findViewById(R.id.btn_main_start).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.open_bluethooth_msg), shadowOf(ask).getMessage().toString());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(adapter.isEnabled());
		Intent scan = next(home);
		assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());

		CaptureActivity capture = start(CaptureActivity.class, scan);
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 size: width*height luminance bytes plus half as many chroma bytes. All 255 is a
		// blank white frame with no code, so the scanner keeps running.
		byte[] blank = new byte[size.width * size.height * 3 / 2];
		java.util.Arrays.fill(blank, (byte) 255);
		shadowOf(camera).invokePreviewCallback(blank);
		assertFalse(capture.isFinishing());

		// A square code whose side equals the preview height, drawn black (0) on white (255) into
		// the top-left of the luminance plane; y * width + x indexes that row-major plane.
		BitMatrix code = new QRCodeWriter().encode("A1B2C3D4E5F6", BarcodeFormat.QR_CODE, size.height, size.height);
		byte[] frame = blank.clone();
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.height; x++) {
				frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		shadowOf(camera).invokePreviewCallback(frame);
		Intent charge = next(capture);
		assertEquals(ChargeActivity.class.getName(), charge.getComponent().getClassName());
		assertEquals("A1B2C3D4E5F6", charge.getStringExtra("MacAddress"));
		assertTrue(capture.isFinishing());
	}
}
