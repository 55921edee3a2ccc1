/*
 * Talks to a BLE device over a UART-style GATT service and reports each event as a local
 * broadcast. Callers bind to get the service through LocalBinder, call initialize() once to obtain
 * the adapter, then call connect(). The GATT callback broadcasts ACTION_GATT_CONNECTED, starts
 * service discovery and broadcasts ACTION_GATT_SERVICES_DISCOVERED when discovery succeeds. Only
 * after discovery can enableTXNotification() and writeRXCharacteristic() find their
 * characteristics. Incoming TX notifications arrive as ACTION_DATA_AVAILABLE with the raw bytes
 * under EXTRA_DATA, and mBluetoothGatt, the single shared connection, is released when a client
 * unbinds.
 */
package com.dradato.futejia.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.UUID;

/**
 * 与充电宝的蓝牙LE串口(Nordic UART)通信, 各事件通过LocalBroadcastManager广播
 */
public class UartService extends Service {
	public final static String ACTION_GATT_CONNECTED = "com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.nordicsemi.nrfUART.EXTRA_DATA";
	public final static String DEVICE_DOES_NOT_SUPPORT_UART = "com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART";
	public static final UUID RX_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID RX_CHAR_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID TX_CHAR_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Null until connect() succeeds and again after close(); characteristic() returns null while
	 * it is unset.
	 */
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Disconnects are not broadcast; only the connected state is acted on.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(ACTION_GATT_CONNECTED);
				// 连接后查找服务
				mBluetoothGatt.discoverServices();
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Notifications from any other characteristic are dropped.
			if (TX_CHAR_UUID.equals(characteristic.getUuid())) {
				Intent intent = new Intent(ACTION_DATA_AVAILABLE);
				// The value is the byte array exactly as the device sent it, and receivers decode
				// it themselves.
				intent.putExtra(EXTRA_DATA, characteristic.getValue());
				LocalBroadcastManager.getInstance(UartService.this).sendBroadcast(intent);
			}
		}
	};

	private void broadcastUpdate(String action) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}

	public class LocalBinder extends Binder {
		public UartService getService() {
			return UartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Releases the GATT connection on unbind, so a later connect() opens a fresh one.
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager == null) {
			return false;
		}
		mBluetoothAdapter = manager.getAdapter();
		// A false result means the device has no Bluetooth adapter, and connect() then always
		// returns false.
		return mBluetoothAdapter != null;
	}

	/**
	 * 连接address的设备, 开始连接时返回true
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			return false;
		}
		// For the address already connected, this reconnects the existing GATT object instead of
		// opening a second one.
		if (mBluetoothGatt != null && address.equals(mBluetoothGatt.getDevice().getAddress())) {
			return mBluetoothGatt.connect();
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// With autoConnect false, this asks for a direct connection now. A true result only means
		// the attempt started; the outcome arrives in onConnectionStateChange.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	private void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	// 打开TX通知
	public void enableTXNotification() {
		BluetoothGattCharacteristic tx = characteristic(TX_CHAR_UUID);
		if (tx == null) {
			return;
		}
		// This only enables local delivery of notifications. The descriptor write below is what
		// asks the device to send them.
		mBluetoothGatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
		if (descriptor == null) {
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
			return;
		}
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		// The write completes asynchronously, and no callback for it is handled here.
		mBluetoothGatt.writeDescriptor(descriptor);
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = characteristic(RX_CHAR_UUID);
		if (rx == null) {
			return;
		}
		rx.setValue(value);
		// The boolean only says the write was accepted for sending, not that the device received
		// it.
		boolean status = mBluetoothGatt.writeCharacteristic(rx);
		Log.w("TAG", "write RXchar - status=" + status);
	}

	private BluetoothGattCharacteristic characteristic(UUID uuid) {
		if (mBluetoothGatt == null) {
			return null;
		}
		// Both characteristics live under RX_SERVICE_UUID, so a missing service and a missing
		// characteristic are reported the same way.
		BluetoothGattService service = mBluetoothGatt.getService(RX_SERVICE_UUID);
		BluetoothGattCharacteristic characteristic = service == null ? null : service.getCharacteristic(uuid);
		if (characteristic == null) {
			// Nothing is broadcast when there is no connection. Only a connected device that lacks
			// the service or characteristic triggers DEVICE_DOES_NOT_SUPPORT_UART.
			broadcastUpdate(DEVICE_DOES_NOT_SUPPORT_UART);
		}
		return characteristic;
	}
}
