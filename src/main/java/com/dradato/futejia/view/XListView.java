/*
 * A ListView with a pull-down refresh header and a load-more footer. The header starts at zero
 * height, and the footer stays hidden until setPullLoadEnable(true). onTouchEvent tracks finger
 * travel: pulling at the top grows the header, and releasing past its full height starts a
 * refresh. Pulling up at the end, or tapping the footer, starts loading more. Each action calls
 * IXListViewListener once; the owner must call stopRefresh() or stopLoadMore() when done, because
 * further triggers are ignored until then.
 */
package com.dradato.futejia.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dradato.futejia.R;

/**
 * 下拉刷新, 上拉加载更多的ListView. 头部占列表的第0项
 */
public class XListView extends ListView {
	private static final float OFFSET_RADIO = 1.8f;// 拉动距离的阻尼
	private static final int PULL_LOAD_MORE_DELTA = 50;// 上拉超过此距离即加载更多
	/**
	 * -1 means no previous Y is known, so the first move after it gives a delta of 0.
	 */
	private float mLastY = -1;
	private IXListViewListener mListViewListener;
	// 头部
	private View mHeaderView;
	private View mHeaderContent;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private ProgressBar mHeaderProgress;
	/**
	 * Full header height from the layout, which is the distance a pull must pass to trigger a
	 * refresh.
	 */
	private int mHeaderViewHeight;
	private int mHeaderVisibleHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;
	// 底部
	private View mFooterView;
	private TextView mFooterHint;
	private ProgressBar mFooterProgress;
	/**
	 * Total upward finger travel while the end of the list is visible; it is reset on each down
	 * and each release.
	 */
	private int mFooterPull;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		mHeaderView = View.inflate(context, R.layout.xlistview_header, null);
		mHeaderContent = mHeaderView.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) mHeaderView.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) mHeaderView.findViewById(R.id.xlistview_header_time);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.xlistview_header_progressbar);
		// Read from the layout params before setHeaderHeight(0) overwrites them.
		mHeaderViewHeight = mHeaderContent.getLayoutParams().height;
		setHeaderHeight(0);
		// The header is not selectable and takes position 0, so getFirstVisiblePosition() == 0
		// means the top is reached.
		addHeaderView(mHeaderView, null, false);

		mFooterView = View.inflate(context, R.layout.xlistview_footer, null);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterView.findViewById(R.id.xlistview_footer_content).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(mFooterView, null, false);
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterView.setVisibility(enable ? View.VISIBLE : View.GONE);
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	// 结束刷新
	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderProgress.setVisibility(View.GONE);
			mHeaderHint.setText(R.string.xlistview_header_hint_normal);
			setHeaderHeight(0);
		}
	}

	// 结束加载更多
	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterProgress.setVisibility(View.GONE);
			mFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0, so pushing up past a closed header cannot give a negative height.
		mHeaderVisibleHeight = Math.max(0, height);
		mHeaderContent.getLayoutParams().height = mHeaderVisibleHeight;
		mHeaderContent.requestLayout();
		// While a refresh runs, the hint keeps its loading text.
		if (!mPullRefreshing) {
			mHeaderHint.setText(mHeaderVisibleHeight > mHeaderViewHeight ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void startLoadMore() {
		// Ignored while load-more is disabled or a load is already running.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterProgress.setVisibility(View.VISIBLE);
		mFooterHint.setText(R.string.xlistview_header_hint_loading);
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mLastY == -1) {
				mLastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Also applies when the header is partly open and the finger moves up, so the header
			// shrinks back before the list scrolls.
			if (getFirstVisiblePosition() == 0 && (mHeaderVisibleHeight > 0 || deltaY > 0) && mEnablePullRefresh
					&& !mPullRefreshing) {
				// 头部随手指下拉
				setHeaderHeight((int) (mHeaderVisibleHeight + deltaY / OFFSET_RADIO));
				// Consuming the event keeps the list from scrolling while the header moves.
				return true;
			} else if (getLastVisiblePosition() >= getCount() - 1 && deltaY < 0) {
				// deltaY is negative here, so the subtraction adds distance: three moves of 20
				// pixels up make 60.
				mFooterPull -= deltaY;
			}
			break;
		default:
			// Any other action, release included, forgets the last Y, so the next gesture starts
			// fresh.
			mLastY = -1;
			if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
				if (mHeaderVisibleHeight > mHeaderViewHeight && mEnablePullRefresh && !mPullRefreshing) {
					// 松手刷新
					mPullRefreshing = true;
					mHeaderProgress.setVisibility(View.VISIBLE);
					mHeaderHint.setText(R.string.xlistview_header_hint_loading);
					// Snaps to full height so the header stays visible while the refresh runs.
					setHeaderHeight(mHeaderViewHeight);
					if (mListViewListener != null) {
						mListViewListener.onRefresh();
					}
				} else if (!mPullRefreshing) {
					setHeaderHeight(0);
				}
				// More than 50 pixels of upward pull at the end, such as the 60 above, loads more.
				if (mFooterPull > PULL_LOAD_MORE_DELTA) {
					startLoadMore();
				}
				mFooterPull = 0;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新和加载更多的回调
	 */
	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
