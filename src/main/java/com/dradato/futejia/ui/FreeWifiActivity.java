/*
 * Turns on Wi-Fi, starts a location client that reports a fix every 2000 ms, and saves each fix's
 * latitude and longitude under WIFI_LAT and WIFI_LON. On the first fix whose saved strings are
 * non-empty, the listener sets isrequest and calls requestNetWork. That method reads the saved
 * values back, converts them through ToolsUtils.bd_decrypt and asks the server for networks around
 * that point. processData compares the returned network names with the device's scan results; on
 * the first match it adds that network through WifiAdmin, otherwise it shows a no-network message,
 * and in both cases it closes the screen.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.NearWifiListBean;
import com.dradato.futejia.utils.ToolsUtils;
import com.dradato.futejia.utils.WifiAdmin;

import java.util.List;

/*************
 * 一键免费上网
 *
 */
public class FreeWifiActivity extends Activity implements View.OnClickListener {
    private ImageView left_button, right_button, iv_free_wifi;
    private TextView tv_title, tv_free_wifi_des;
    private WifiManager wifiManager;
    private List<ScanResult> scanList;
    /**
     * AvailableWifi is set only when a server network matches a scanned SSID, and is checked after
     * the loop to choose the failure message.
     */
    private boolean AvailableWifi, isConnected;
    private WifiAdmin wifiAdmin;// wifi对象
    private HttpUtils httpUtils;
    /**
     * Set on the first match so the outer scan loop stops and at most one network is added.
     */
    private boolean isEnd;
    private MyLocationConfiguration.LocationMode mCurrentMode;
    LocationClient mLocClient;
    boolean isFirstLoc = true;
    public MyLocationListenner myListener = new MyLocationListenner();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_wifi);
        // The connection check only triggers a hint; setup continues even when offline.
        isConnected = ToolsUtils.checkNetworkIsConnected(this);
        if (!isConnected) {
            ToolsUtils.showCenterTextMsg(this, "请检查您的网络连接-_-");
        }
        tv_free_wifi_des = (TextView) findViewById(R.id.tv_free_wifi_des);
        httpUtils = new HttpUtils();
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiAdmin = new WifiAdmin(this);
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mLocClient = new LocationClient(this);
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);
        // Fixes arrive in bd09ll coordinates, which is the form later passed to bd_decrypt before
        // building the request.
        option.setCoorType("bd09ll");
        // A fix is requested every 2000 ms, so onReceiveLocation runs repeatedly for as long as
        // the client runs.
        option.setScanSpan(2000);
        mLocClient.setLocOption(option);
        mLocClient.start();
        init();
    }

    private void init() {
        left_button = (ImageView) findViewById(R.id.left_button);
        tv_title = (TextView) findViewById(R.id.tv_title);
        right_button = (ImageView) findViewById(R.id.right_button);
        iv_free_wifi = (ImageView) findViewById(R.id.iv_free_wifi);
        Glide.with(this)
                .load(R.drawable.wifigif)//
                .dontTransform()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(iv_free_wifi);
        right_button.setVisibility(View.GONE);
        left_button.setOnClickListener(this);
        tv_title.setText("一键免费上网");
        wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        /*********
         * 开启wifi
         */
        openWifi();
        // The scan results taken right after Wi-Fi is switched on may be empty or stale, so
        // processData takes them again before matching.
        scanList = wifiManager.getScanResults();
        Log.e("TAG", "scanList = " + scanList.size());

    }

    /***********
     * 开启系统Wifi
     *
     */
    private void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Guards the request so it is sent only once per activity instance, even though fixes keep
     * arriving; nothing here clears it.
     */
    public boolean isrequest;

    /**
     * 请求免费wifi网络
     */
    private void requestNetWork() {
        RequestParams params = new RequestParams();
        params.addHeader("osName", ToolsUtils.getString(this, "osName"));
        params.addHeader("appName", ToolsUtils.getString(this, "appName"));
        params.addHeader("uuid", ToolsUtils.getString(this, "uuid"));
        // When mdn is missing or empty, the uuid is sent in its place, so the header always
        // carries a value.
        if (ToolsUtils.getString(this, "mdn") == null || ToolsUtils.getString(this, "mdn").equals("")) {
            params.addHeader("mdn", ToolsUtils.getString(this, "uuid"));
        } else {
            params.addHeader("mdn", ToolsUtils.getString(this, "mdn"));
        }
        params.addHeader("mobileType", ToolsUtils.getString(this, "mobileType"));
        params.addHeader("token", ToolsUtils.getString(this, "XG_TOKEN"));
        String lat = ToolsUtils.getString(this, "WIFI_LAT");
        String lon = ToolsUtils.getString(this, "WIFI_LON");
        // parseDouble throws on null or non-numeric text, so this relies on the listener calling
        // only after both stored strings are non-empty. The returned array is read as index 0 =
        // latitude and index 1 = longitude.
        double[] latlon = ToolsUtils.bd_decrypt(Double.parseDouble(lat), Double.parseDouble(lon));
        double latitude = latlon[0];
        double longitude = latlon[1];
        final String URL = "https://api.service.example/app/wifi/aroundWiFiList" + "?lon=" + longitude + "&lat=" + latitude;
        Log.w("TAG", "URL=" + URL);

        // A body that is not JSON is passed to onFailure, so that case gets the same network check
        // as a transport error.
        httpUtils.send(HttpRequest.HttpMethod.GET, URL, params, new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                // 返回数据含wifi密码,不写入日志
                Log.w("TAG", "请求成功");
                try {
                    processData(responseInfo.result, 2);
                } catch (JsonSyntaxException e) {
                    // 返回的不是JSON(如代理的错误页), 按请求失败处理
                    onFailure(new HttpException(e.toString(), e), e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                ToolsUtils.checkNetwork(FreeWifiActivity.this);
                Log.w("TAG", "更新信息请求失败");
            }
        });
    }

    /**
     * 处理返回的数据
     */
    private void processData(String result, int i) {
        Gson gson = new Gson();
        NearWifiListBean nearWifiListBean = gson.fromJson(result, NearWifiListBean.class);
        // A result of "0" means success. Any other value is only logged, and the screen stays
        // open.
        if (nearWifiListBean.result.equals("0")) {
            Log.w("TAG", "请求成功");
            if (nearWifiListBean.data.size() > 0) {
                // The outer loop follows scan order and the inner loop follows server order, so
                // the chosen network is the first scanned SSID with a match. For example, with
                // scans [A, B] and server [B, A], j=0 finds A at k=1, so A is added.
                scanList = wifiManager.getScanResults();
                for (int j = 0; j < scanList.size(); j++) {
                    if (isEnd) {
                        break;
                    }
                    for (int k = 0; k < nearWifiListBean.data.size(); k++) {
                        // Server names are trimmed before comparison, while scanned SSIDs are
                        // compared exactly as reported.
                        if (scanList.get(j).SSID.equals(nearWifiListBean.data.get(k).wifiName.trim())) {
                            // The trimmed name, the password and the value 3 go to CreateWifiInfo,
                            // and the resulting configuration is passed to addNetwork.
                            wifiAdmin.addNetwork(wifiAdmin.CreateWifiInfo(nearWifiListBean.data.get(k).wifiName.trim(), nearWifiListBean.data.get(k).wifiPwd, 3));
                            Log.w("TAG", "wifi = " + nearWifiListBean.data.get(k).wifiName);
                            AvailableWifi = true;
                            finish();
                            ToolsUtils.showTextMsg(this, "wifi连接成功,尽情的使用吧");
                            isEnd = true;
                            break;
                        }
                    }

                }
                // This is reached after the loop whether or not a match was found, so it acts only
                // when no match set AvailableWifi.
                if (!AvailableWifi) {
                    ToolsUtils.showTextMsg(this, "抱歉,您附近暂无可用wifi");
                    tv_free_wifi_des.setText("抱歉,您附近暂无可用wifi");
                    finish();
                }
            } else {
                ToolsUtils.showTextMsg(this, "抱歉,您附近暂无可用wifi");
                tv_free_wifi_des.setText("抱歉,您附近暂无可用wifi");
                finish();
            }
        } else {
            Log.w("TAG", "服务器异常");
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 停止定位
        mLocClient.stop();
    }


    /**
     * 定位SDK监听函数
     */
    public class MyLocationListenner implements BDLocationListener {

        /**
         * Runs once per fix. Each call overwrites the stored coordinates, so requestNetWork reads
         * whichever fix arrived most recently before it ran.
         */
        @Override
        public void onReceiveLocation(BDLocation location) {
            // A null fix is ignored, and the stored coordinates and request state are left as they
            // were.
            if (location == null)
                return;
            MyLocationData locData = new MyLocationData.Builder()
                    .accuracy(location.getRadius())
                    // 此处设置开发者获取到的方向信息，顺时针0-360
                    .direction(100).latitude(location.getLatitude())
                    .longitude(location.getLongitude()).build();
            ToolsUtils.setString(FreeWifiActivity.this, "WIFI_LAT", String.valueOf(location.getLatitude()));
            ToolsUtils.setString(FreeWifiActivity.this, "WIFI_LON", String.valueOf(location.getLongitude()));
            // Reading back what was just written confirms both values are non-empty before the
            // request is allowed.
            if (!ToolsUtils.getString(FreeWifiActivity.this, "WIFI_LAT").equals("") && !ToolsUtils.getString(FreeWifiActivity.this, "WIFI_LON").equals("")) {
                if (!isrequest) {
                    isrequest = true;
                    requestNetWork();
                }
            }
            // This flag is cleared on the first fix, so the block runs only once.
            if (isFirstLoc) {
                isFirstLoc = false;
                LatLng ll = new LatLng(location.getLatitude(),
                        location.getLongitude());
                MapStatusUpdateFactory.newLatLng(ll);
            }
        }

        public void onReceivePoi(BDLocation poiLocation) {
        }
    }
}
