/*
 * Turns a list of charge records into list rows. getView inflates item_battery_record only for a
 * fresh view and caches its three TextViews in a ViewHolder stored as the view's tag. It then
 * fills them from the record at that position. The caller's list is held by reference, so the
 * count and rows reflect its contents whenever the list view asks again.
 */
package com.dradato.futejia.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dradato.futejia.R;
import com.dradato.futejia.bean.BatteryRecordBean.BatteryRecord;

import java.util.ArrayList;

public class BatteryRecordAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<BatteryRecord> data;
	private BitmapFactory.Options decodingOptions;

	public BatteryRecordAdapter(Context context, ArrayList<BatteryRecord> data) {
		this.context = context;
		this.data = data;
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

		// Returns 0 for every position, so rows carry no distinct ids.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Only a fresh view is inflated and searched; a recycled one already carries its holder as
		// its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_battery_record,
					null);
			holder.tv_battery_record_date = (TextView) convertView
					.findViewById(R.id.tv_battery_record_date);
			holder.tv_battery_record_name = (TextView) convertView
					.findViewById(R.id.tv_battery_record_name);
			holder.tv_battery_num = (TextView) convertView
					.findViewById(R.id.tv_battery_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		BatteryRecord batteryRecord = data.get(position);

		// A store name takes priority; a null or empty name falls back to the record description.
		if (batteryRecord.storeName == null
				|| batteryRecord.storeName.equals("")) {
			holder.tv_battery_record_name.setText(batteryRecord.description);
		} else {
			holder.tv_battery_record_name.setText(batteryRecord.storeName);
		}

		holder.tv_battery_record_date.setText(batteryRecord.createTime);

		// Positive points show green with a leading plus, so 5 gives "+5伏特". Zero and negatives
		// show red with no added sign, so -3 gives "-3伏特" and 0 gives "0伏特".
		if (batteryRecord.point > 0) {
			holder.tv_battery_num.setTextColor(context.getResources().getColor(
					R.color.charged_text_green));
			holder.tv_battery_num.setText("+" + batteryRecord.point + "伏特");
		} else {
			holder.tv_battery_num.setTextColor(Color.RED);
			holder.tv_battery_num.setText(batteryRecord.point + "伏特");
		}

		return convertView;
	}

	static class ViewHolder {
		// 充电时间
		public TextView tv_battery_record_date;
		// 商家名称或记录描述
		public TextView tv_battery_record_name;
		// 积分
		public TextView tv_battery_num;
	}

}
