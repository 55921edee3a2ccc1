/*
 * Base for fragments that build their own view. The host activity is captured in onCreate, and
 * initView() supplies the view, ignoring the inflater and container.
 */
package com.dradato.futejia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment基类: 保存宿主activity, 以initView()的返回值作为界面
 */
public abstract class BaseFragment extends Fragment {
	public Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate precedes onCreateView, so activity is already set when a subclass's initView()
		// runs.
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return initView();
	}

	public abstract View initView();
}
