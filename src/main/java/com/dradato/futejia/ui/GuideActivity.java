/*
 * Shows a two-page swipeable guide of full-screen images; only the second page reveals the start
 * button and the agreement row. Tapping the agree image toggles isAgree and enables or disables
 * the start button with matching artwork. Pressing start stores IsGuide=true, closes the guide and
 * opens MainActivity. The terms and privacy links each open FuTePlusActivity with url and title
 * extras.
 */
package com.dradato.futejia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradato.futejia.R;
import com.dradato.futejia.utils.ToolsUtils;

import java.util.ArrayList;

/**************
 * 引导页
 *
 */
public class GuideActivity extends Activity implements View.OnClickListener {
    private ViewPager viewPager;
    private Button btn_guide_start;
    private ImageView iv_guide_agree;
    private TextView tv_guide_service, tv_guide_yssm;
    private LinearLayout ll_guide;
    private ArrayList<ImageView> imageViews;
    /**
     * The order of this array sets the page order. onPageSelected treats position 1 as the last
     * page, so adding an image also means changing that check.
     */
    private int[] ids = new int[]{R.drawable.guideone, R.drawable.guidetwo};
    /**
     * Toggled by the agree image; it decides whether the start button is enabled.
     */
    private boolean isAgree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature is requested before the content view is set, because window features
        // must be set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        btn_guide_start = (Button) findViewById(R.id.btn_guide_start);
        ll_guide = (LinearLayout) findViewById(R.id.ll_guide);
        iv_guide_agree = (ImageView) findViewById(R.id.iv_guide_agree);
        tv_guide_service = (TextView) findViewById(R.id.tv_guide_service);
        tv_guide_yssm = (TextView) findViewById(R.id.tv_guide_yssm);
        iv_guide_agree.setOnClickListener(this);
        tv_guide_service.setOnClickListener(this);
        tv_guide_yssm.setOnClickListener(this);
        // 把图片引导页添加到ViewPager里面
        imageViews = new ArrayList<>();
        // One ImageView is built per drawable up front, and the adapter reuses these same
        // instances instead of creating new views.
        for (int i = 0; i < ids.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setBackgroundResource(ids[i]);
            imageViews.add(imageView);
        }
        viewPager.setAdapter(new MyPagerAdapter());
        viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
        btn_guide_start.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_guide_start:
                // 修改是否欢迎过的标记
                ToolsUtils.setBoolean(this, "IsGuide", true);
                // Finishing first removes the guide from the back stack, so Back from MainActivity
                // does not return here.
                finish();
                startActivity(new Intent(this, MainActivity.class));
                overridePendingTransition(R.anim.left_in, R.anim.right_out);
                break;
            case R.id.iv_guide_agree:
                // Each tap flips the state, and the button's enabled flag and background are kept
                // in step with isAgree.
                if (isAgree) {
                    iv_guide_agree.setImageResource(R.drawable.disagree);
                    isAgree = false;
                    btn_guide_start.setEnabled(false);
                    btn_guide_start.setBackgroundResource(R.drawable.btndisagree);
                } else {
                    iv_guide_agree.setImageResource(R.drawable.agree);
                    isAgree = true;
                    btn_guide_start.setEnabled(true);
                    btn_guide_start.setBackgroundResource(R.drawable.btnstart);
                }
                break;
            case R.id.tv_guide_service:
                // FuTePlusActivity receives the page address under "url" and the heading under
                // "title".
                Intent intent_service = new Intent();
                intent_service.putExtra("url", "https://www.service.example/disclaimer.html");
                intent_service.putExtra("title", "服务条款");
                intent_service.setClass(GuideActivity.this, FuTePlusActivity.class);
                startActivity(intent_service);
                break;
            case R.id.tv_guide_yssm:
                Intent intent_priacy = new Intent();
                intent_priacy.putExtra("url", "https://www.service.example/privacy.html");
                intent_priacy.putExtra("title", "隐私说明");
                intent_priacy.setClass(GuideActivity.this, FuTePlusActivity.class);
                startActivity(intent_priacy);
                break;
        }
    }

    /**
     * The adapter serves prebuilt views from imageViews, and the page count equals the number of
     * entries in ids.
     */
    class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return imageViews.size();
        }

        // 返回的是要展示的界面 : container ViewPager容器 position 当前的位置
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The stored view is attached to the pager and returned as the page key, which
            // isViewFromObject then compares by identity.
            ImageView iv = imageViews.get(position);
            container.addView(iv);// 添加
            return iv;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removing the view is required because the same instance is added again when the page
            // returns, and a view cannot have two parents.
            container.removeView((View) object);
        }

    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // For example, swiping to position 1 shows the button and the agreement row, and going
            // back to 0 hides both again.
            if (position == 1) {
                btn_guide_start.setVisibility(View.VISIBLE);
                ll_guide.setVisibility(View.VISIBLE);
            } else {
                btn_guide_start.setVisibility(View.GONE);
                ll_guide.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    }
}
