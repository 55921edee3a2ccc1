/*
 * Pages through the image URLs in the image_urls extra, starting at image_index, with a text
 * indicator of the current position. The adapter creates one ImageView per page, and the shared
 * ImageLoader fills it under the placeholder and cache rules in options.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dradato.futejia.R;

/**
 * 商户环境照片浏览
 */
public class ImagePagerActivity extends Activity {
	private String[] urls;
	private TextView indicator;
	private DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		urls = getIntent().getStringArrayExtra("image_urls");
		int index = getIntent().getIntExtra("image_index", 0);
		// One placeholder covers loading, empty URLs and failures, and images are cached both in
		// memory and on disk.
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defaultdetail)
				.showImageForEmptyUri(R.drawable.defaultdetail).showImageOnFail(R.drawable.defaultdetail)
				.cacheInMemory(true).cacheOnDisc(true).build();
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		indicator = (TextView) findViewById(R.id.indicator);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// For index 0 no page change happens and the listener does not fire, so the indicator is
		// set directly on the next line.
		pager.setCurrentItem(index);
		showIndicator(index);
	}

	private void showIndicator(int position) {
		// Positions are 0-based but shown 1-based: position 2 of 5 URLs passes 3 and 5 to the
		// format string.
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.length));
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView image = new ImageView(ImagePagerActivity.this);
			ImageLoader.getInstance().displayImage(urls[position], image, options);
			container.addView(image);
			// The view itself serves as the page key, which isViewFromObject compares by identity
			// and destroyItem removes.
			return image;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
