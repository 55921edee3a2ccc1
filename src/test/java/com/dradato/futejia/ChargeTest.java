/*
 * Drives ChargeActivity and ChargedActivity through simulated sessions with a charging bank.
 * Robolectric shadows fake the Bluetooth adapter, the GATT link and the battery broadcasts, and
 * the bank's replies are injected through the TX characteristic. charge binds the activity to a
 * UartService built by Robolectric and connects it to the bank. charging then plays the handshake:
 * the phone writes 8002, the bank answers 2001, the phone writes 9001 and then 8001, and the bank
 * reports its level. It waits for the start report on the server before returning. The tests then
 * check each way a session ends, and the summary screen.
 */
package com.dradato.futejia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradato.futejia.services.UartService;
import com.dradato.futejia.ui.ChargeActivity;
import com.dradato.futejia.ui.ChargedActivity;
import com.dradato.futejia.ui.CreditActivity;
import com.dradato.futejia.ui.MainActivity;
import com.dradato.futejia.utils.ToolsUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Map;

public class ChargeTest extends AppTestBase {
	/**
	 * The bank's address without colons, as the QR code carries it; the scan below uses the colon
	 * form of the same address.
	 */
	private static final String BANK = "A1B2C3D4E5F6";
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic tx;
	/**
	 * Set by a test before charge, to leave the CCCD descriptor off TX.
	 */
	private boolean withoutNotification;

	private static void idle(int millis) {
		// Advances the looper's clock, so delayed posts such as timeouts and countdowns run
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void phone(int level, int plugged) {
		// Sent as a sticky broadcast, so a receiver registered later still gets the last value.
		// plugged 0 means on battery and 2 is BatteryManager.BATTERY_PLUGGED_USB.
		app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("plugged", plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String written(BluetoothGatt gatt) {
		byte[] bytes = shadowOf(gatt).getLatestWrittenBytes();
		// Only the latest write is kept, so each check sees the last command sent; null before any
		// write.
		return bytes == null ? null : new String(bytes);
	}

	/** Opens the charging screen for the bank, which is found by the scan and connects. */
	private ChargeActivity charge() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ToolsUtils.setString(app(), "LAT", "31.2363");
		ToolsUtils.setString(app(), "LON", "121.4800");
		UartService uart = Robolectric.buildService(UartService.class).create().get();
		// Makes bindService for UartService return this instance's binder, so the activity talks
		// to the uart whose gatt the test reads below.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), UartService.class), uart.onBind(null));
		phone(40, 0);
		ChargeActivity charge = start(ChargeActivity.class, new Intent().putExtra("MacAddress", BANK));
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Hands the scan callback the bank at RSSI -50 with no advertisement bytes.
		shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("A1:B2:C3:D4:E5:F6"), -50, new byte[0]);
		// The connect started by the scan stores its gatt in this private field, and the test
		// needs it to inject replies.
		gatt = ReflectionHelpers.getField(uart, "mBluetoothGatt");
		// RX is writable and takes the phone's commands. TX notifies and carries the bank's
		// replies. Without the CCCD descriptor, notifications on TX cannot be enabled.
		BluetoothGattService service = new BluetoothGattService(UartService.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(UartService.RX_CHAR_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		tx = new BluetoothGattCharacteristic(UartService.TX_CHAR_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ);
		if (!withoutNotification) {
			tx.addDescriptor(new BluetoothGattDescriptor(UartService.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		service.addCharacteristic(tx);
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection("A1:B2:C3:D4:E5:F6");
		// 1.5 s of looper time lets discovery and setup finish and the first command, 8002, go
		// out.
		idle(1500);
		return charge;
	}

	/** The bank sends value over the UART's TX characteristic. */
	private void bank(String value) {
		tx.setValue(value.getBytes());
		// Calls the gatt callback directly, as the stack does on a notification, then idles so
		// whatever it posts runs.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, tx);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bank answers 8002 and 8001; the phone is plugged in and the start report is in. */
	private ChargeActivity charging(int before) {
		ChargeActivity charge = charge();
		assertEquals("8002", written(gatt));
		// The phone acknowledges 2001 with 9001 and, 1.5 s later, asks with 8001. The report that
		// follows yields the 50% toast and the chargerCap of 50 seen on the server.
		bank("2001");
		assertEquals("9001", written(gatt));
		idle(1500);
		assertEquals("8001", written(gatt));
		bank("1234567850051");
		assertEquals("充电宝剩余电量为50%", ShadowToast.getTextOfLatestToast());
		// before is the report count before this session, so this waits for the start report.
		waitFor(() -> server.charges.size() > before);
		waitFor(() -> ReflectionHelpers.<Boolean>getField(charge, "isstartup"));
		// The phone is plugged in (USB) only once the session has started.
		phone(40, 2);
		return charge;
	}

	@Test
	public void aSessionChargesUntilUnpluggedThenCountsDownToTheSummary() {
		int before = server.charges.size();
		ChargeActivity charge = charging(before);
		Map<String, String> start = server.charges.get(before);
		assertEquals("1", start.get("actionId"));
		assertEquals(BANK, start.get("uid"));
		assertEquals("50", start.get("chargerCap"));
		assertEquals("40%", ((TextView) charge.findViewById(R.id.tv_charge_dl)).getText().toString());
		assertEquals("已充电0分钟...", ((TextView) charge.findViewById(R.id.tv_battery_time)).getText().toString());
		phone(60, 2);
		phone(70, 2);
		// After levels 40, 60 and 70, the remaining-time pieces shown under ll_charge_time read 48
		// minutes.
		assertEquals("可用48分钟", String.join("", texts(charge.findViewById(R.id.ll_charge_time))));
		ImageView picture = charge.findViewById(R.id.iv_charge_battery);
		waitFor(() -> picture.getDrawable() != null);// Glide's battery picture

		// Unplugging opens a five-second countdown. Idling 5000 ms lets it run out: the phone
		// writes 9000, the screen finishes, and ChargedActivity opens for the same bank.
		phone(41, 0);
		AlertDialog countdown = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("结束充电(5s)", countdown.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		idle(5000);
		assertEquals("9000", written(gatt));
		assertTrue(charge.isFinishing());
		Intent summary = next(charge);
		assertEquals(ChargedActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals(BANK, summary.getStringExtra("MacAddress"));
		// The end report, actionId 2, carries the start report's sessionId.
		waitFor(() -> server.charges.size() == before + 2);
		assertEquals("2", server.charges.get(before + 1).get("actionId"));
		assertEquals(start.get("sessionId"), server.charges.get(before + 1).get("sessionId"));
	}

	@Test
	public void aBankWhoseUartCannotNotifyIsDisconnected() {
		withoutNotification = true;
		charge();
		assertEquals("Device doesn't support UART. Disconnecting", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFullPhoneEndsTheSessionAndBackWhileChargingAsksFirst() {
		ChargeActivity charge = charging(server.charges.size());
		// Back while charging asks for confirmation instead of finishing; a level of 100 then ends
		// the session by itself.
		charge.onBackPressed();
		assertEquals("正在充电中", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertFalse(charge.isFinishing());
		phone(100, 2);
		assertEquals(ChargedActivity.class.getName(), next(charge).getComponent().getClassName());
		assertTrue(charge.isFinishing());
	}

	@Test
	public void aLowBankEndsTheSessionWithoutASummary() {
		ChargeActivity charge = charge();
		bank("2001");
		idle(1500);
		// This report differs from the one in charging only in its level part, and the level is
		// too low: the phone writes 9000 and closes with no summary.
		bank("1234567810051");
		assertEquals("充电宝剩余电量过低,请联系服务员更换充电宝", ShadowToast.getTextOfLatestToast());
		assertEquals("9000", written(gatt));
		assertTrue(charge.isFinishing());
		assertNull(next(charge));
	}

	@Test
	public void noUploadClosesAndHomeAsksToRestartBluetooth() {
		ChargeActivity charge = charge();
		// Twelve seconds without a report closes the screen, sets isDisable and turns the adapter
		// off. MainActivity then asks to restart Bluetooth and clears the flag.
		idle(12000);
		assertTrue(charge.isFinishing());
		assertTrue(ToolsUtils.getBoolean(app(), "isDisable"));
		assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
		setFix(31.2363, 121.4800);
		start(MainActivity.class, null);
		assertTrue(ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> "需要重启蓝牙".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))));
		assertFalse(ToolsUtils.getBoolean(app(), "isDisable"));
	}

	@Test
	public void leavingWhileConnectingEndsItsLoopsAndNoAdapterClosesQuietly() {
		ChargeActivity charge = charge();
		// Leaving before any report stops the screen's timed checks, so 12 s later nothing has set
		// isDisable or turned Bluetooth off.
		charge.onBackPressed();
		destroy(charge);
		idle(12000);
		assertFalse(ToolsUtils.getBoolean(app(), "isDisable"));
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());

		// With no adapter the activity finishes inside onCreate. Only create runs, and since the
		// controller is not in started, it is destroyed here by hand.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		ActivityController<ChargeActivity> none = Robolectric.buildActivity(ChargeActivity.class, new Intent().putExtra("MacAddress", BANK)).create();
		assertTrue(none.get().isFinishing());
		none.destroy();// as the system does after a finish in onCreate
	}

	@Test
	public void noPowerAfterTheBankAnswersClosesToo() {
		ChargeActivity charge = charge();
		bank("2001");
		// The 2001 answer alone does not close the screen; with the phone never plugged in, the 12
		// s limit closes it with a check-the-cable message.
		assertFalse(charge.isFinishing());
		idle(12000);
		assertTrue(charge.isFinishing());
		assertEquals("请确认充电线已插好", ShadowToast.getTextOfLatestToast());
		assertTrue(ToolsUtils.getBoolean(app(), "isDisable"));
	}

	@Test
	public void theSummaryShowsPointsAndGainAndReportsAWechatShare() throws Exception {
		// Binds an mdn and records an end report for BANK on the server before the summary opens.
		bind("13600003333");
		call("/service/charger/report?sessionId=1&actionId=2&uid=" + BANK, "13600003333");
		// Stored start level 40 and the phone now at 75. The expected progress is written as 10 *
		// 100 / 100 + 100, which is 110.
		ToolsUtils.setFloat(app(), "ChargeBattery", 40);
		ToolsUtils.setString(app(), "ChargeTime", "25");
		phone(75, 2);
		ChargedActivity charged = start(ChargedActivity.class, new Intent().putExtra("MacAddress", BANK));
		ProgressBar level = charged.findViewById(R.id.pb_charged_level);
		waitFor(() -> level.getProgress() == 10 * 100 / 100 + 100);
		assertEquals("多充10分钟,生活真轻松,充入的能量可以煮熟两颗鸡蛋",
				((TextView) charged.findViewById(R.id.tv_charged_des)).getText().toString());
		assertEquals("本次充电时长: 25分钟", ((TextView) charged.findViewById(R.id.tv_charged_cdjf)).getText().toString());

		// The share report carries the store id, so the test waits for it to arrive before
		// sharing.
		waitFor(() -> "1001".equals(ReflectionHelpers.getField(charged, "storeId")));
		int before = server.shares.size();
		charged.findViewById(R.id.btn_changed_share).performClick();
		AlertDialog platforms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("", shadowOf(platforms).getTitle().toString());// no title was set
		// The chooser wraps a send intent that has no text, only the screenshot saved as
		// share.png.
		shadowOf(platforms).clickOnItem(0);// Wechat
		Intent send = next(charged).getParcelableExtra(Intent.EXTRA_INTENT);
		assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
		File picture = new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "share.png"), picture);
		assertTrue(picture.length() > 0);// the screenshot
		waitFor(() -> server.shares.size() > before);
		assertEquals("WechatSession", server.shares.get(before).get("appType"));
		assertEquals("1001", server.shares.get(before).get("storeId"));

		// The points-mall button opens CreditActivity with a url ending in the signed-in mdn.
		charged.findViewById(R.id.btn_charged_stor).performClick();
		Intent mall = next(charged);
		assertEquals(CreditActivity.class.getName(), mall.getComponent().getClassName());
		assertTrue(mall.getStringExtra("url").endsWith("/app/point/index?mdn=13600003333"));
	}
}
