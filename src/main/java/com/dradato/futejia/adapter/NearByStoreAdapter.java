/*
 * Builds one list row per nearby store. getView inflates item_nearby_store_info on first use and
 * keeps its six widgets in a ViewHolder tagged on the view. It then fills the WiFi icon, name,
 * available power bank count, rounded distance and type, and passes the logo URL to loadImg.
 * loadImg hands the URL to the shared ImageLoader, which shows storelistimg while loading, for an
 * empty URI and on failure. The list passed in is kept by reference.
 */
package com.dradato.futejia.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.dradato.futejia.R;
import com.dradato.futejia.bean.NearByStoreBean.Data;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 附近充电商家的信息
 * 
 * 
 */
public class NearByStoreAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Data> data;
	private BitmapFactory.Options decodingOptions;

	public NearByStoreAdapter(Context context, ArrayList<Data> data) {
		this.context = context;
		this.data = data;
		this.decodingOptions = new BitmapFactory.Options();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A recycled row skips inflation and lookups by reading its holder back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View
					.inflate(context, R.layout.item_nearby_store_info, null);
			holder.iv_item_iswifi = (ImageView) convertView
					.findViewById(R.id.iv_item_iswifi);
			holder.iv_store_pic = (ImageView) convertView
					.findViewById(R.id.iv_store_pic);
			holder.tv_store_name = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			holder.tv_battery_count = (TextView) convertView
					.findViewById(R.id.tv_store_battery_num);
			holder.tv_store_distance = (TextView) convertView
					.findViewById(R.id.tv_store_distance);
			holder.tv_store_type = (TextView) convertView
					.findViewById(R.id.tv_store_type);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Data store = data.get(position);
		// Only the exact string "Y" shows the WiFi icon; any other value hides it with GONE, which
		// also removes its layout space.
		if (store.wifiEnable.equals("Y")) {
			holder.iv_item_iswifi.setVisibility(View.VISIBLE);
		} else {
			holder.iv_item_iswifi.setVisibility(View.GONE);
		}
		holder.tv_store_name.setText(store.fullName);
		// pbAvaliableNo is a String and is appended exactly as received.
		holder.tv_battery_count.setText(store.pbAvaliableNo + "个可用充电宝");
		// Distance is read as metres. At 1000 or more it is divided by 1000 and rounded half up to
		// whole km, so 1500 gives "距您2km" and 2499 gives "距您2km". Below that it is rounded to
		// whole metres, so 356.7 gives "距您357m".
		if (store.distance >= 1000) {
			holder.tv_store_distance.setText("距您"
					+ new BigDecimal(store.distance / 1000.0F).setScale(0,
							BigDecimal.ROUND_HALF_UP) + "km");
		} else {
			holder.tv_store_distance.setText("距您"
					+ new BigDecimal(store.distance).setScale(0,
							BigDecimal.ROUND_HALF_UP) + "m");
		}
		holder.tv_store_type.setText(store.typeName);
		// Runs on every bind, recycled rows included, so each reused view gets its image replaced
		// by this store's logo.
		loadImg(holder.iv_store_pic, store.logoImg);

		return convertView;
	}

	/**
	 * 加载图片
	 * 
	 * @param iv_store_pic
	 *            加载的图片控件
	 * @param headImg
	 *            图片的路径
	 */
	private void loadImg(ImageView iv_store_pic, String headImg) {
		// The display options are rebuilt on every call around a fresh decoding Options stored in
		// this field. resetViewBeforeLoading blanks a recycled ImageView first, so it does not
		// show the previous store's logo while the new one loads. RGB_565 uses two bytes per
		// pixel, half of ARGB_8888.
		decodingOptions = new BitmapFactory.Options();
		// 使用DisplayImageOptions.Builder()创建DisplayImageOptions
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.storelistimg)
				// 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.storelistimg)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.storelistimg)
				// 设置图片加载或解码过程中发生错误显示的图片
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true).considerExifParams(true)
				// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)// 设置图片的缩放方式
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 设置图片的解码类型
				.decodingOptions(decodingOptions)
				// 设置图片的解码配置
				.resetViewBeforeLoading(true)// 每次显示都初始化
				.build();
		// 使用ImageLoader对图片进行加载
		ImageLoader.getInstance().displayImage(headImg, iv_store_pic, options);

	}

	/**
	 * Tagged on each inflated row so getView can rebind it without repeating the findViewById
	 * calls.
	 */
	static class ViewHolder {
		// 是否有wifi
		public ImageView iv_item_iswifi;
		// 商家的图片
		public ImageView iv_store_pic;
		// 商家的名字
		public TextView tv_store_name;
		// 可用的充电宝
		public TextView tv_battery_count;
		// 商家的距离
		public TextView tv_store_distance;
		// 商家的类型
		public TextView tv_store_type;
	}

}
