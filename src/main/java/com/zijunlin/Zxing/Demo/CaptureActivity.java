/*
 * Scans QR codes from the camera preview and, on the first frame that decodes, opens
 * ChargeActivity with the decoded text as the MacAddress extra and finishes. onResume opens the
 * camera and onPause releases it, while the surface callbacks keep hasSurface up to date. The
 * preview starts only once both a camera and a surface exist, so whichever of onResume and
 * surfaceCreated comes second calls startPreview. Each preview frame is wrapped as a luminance
 * source and passed to the one shared QRCodeReader.
 */
package com.zijunlin.Zxing.Demo;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.dradato.futejia.R;
import com.dradato.futejia.ui.ChargeActivity;
import com.dradato.futejia.utils.ToolsUtils;

import java.io.IOException;

/**
 * 扫描充电宝二维码: 识别到后带着MacAddress进入充电界面
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * True between surfaceCreated and surfaceDestroyed; onResume reads it to know whether the
	 * display can take a preview yet.
	 */
	private boolean hasSurface;
	/**
	 * One reader serves every frame; it is reset after each attempt, success or not, so no state
	 * carries into the next frame.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Opened again on every resume because onPause releases it; if it can't be opened, a
			// message is shown and the screen closes.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.w("TAG", "相机打开失败 " + e);
			ToolsUtils.showCenterTextMsg(this, "无法打开相机");
			finish();
			return;
		}
		// The callback is set before the preview starts, so the first frame already reaches
		// onPreviewFrame.
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// 离开时释放相机
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			Log.w("TAG", "预览失败 " + e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// The crop window is the whole preview, with no horizontal flip; only the first
		// width*height bytes are read as luminance, so a width*height*3/2 buffer is accepted as it
		// comes.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		Result result;
		try {
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return;// 这一帧没有二维码
		} finally {
			reader.reset();
		}
		// Detaches the callback at once, so later frames are not decoded again and cannot start a
		// second ChargeActivity before finish takes effect.
		camera.setPreviewCallback(null);
		Intent intent = new Intent(this, ChargeActivity.class);
		intent.putExtra("MacAddress", result.getText());
		startActivity(intent);
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
