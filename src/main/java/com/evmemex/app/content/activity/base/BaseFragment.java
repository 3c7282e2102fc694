/*
 * Serves as a base for tabbed fragments. Subclasses assign mTabLayout and fragmentContainer, then
 * build tabs through the addTab overloads, which all resolve their resources and inflate a custom
 * button view for each tab. The show and hide hooks fade the container in and out. On destroy,
 * Picasso requests tagged with the host activity are cancelled.
 */
package com.evmemex.app.content.activity.base;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;
import com.evmemex.app.R;
import com.evmemex.app.framework.other.ButtonDrawable;
import com.squareup.picasso.Picasso;

public class BaseFragment extends Fragment {

	protected static final String IMAGE_CACHE_DIR = "images";
	protected static final String EXTRA_IMAGE = "extra_image";

	protected FrameLayout fragmentContainer;
	protected TabLayout mTabLayout;
	public View.OnClickListener mFloatingButtonAction;
	protected int mTabPosition = 0;

	public BaseFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void willBeDisplayed() {
		if(fragmentContainer!=null){
			// Perform animation here
			Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
			fragmentContainer.startAnimation(fadeIn);
		}
	}

	public void willBeHidden() {
		if(fragmentContainer!=null){
			// Perform animation here
			Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
			fragmentContainer.startAnimation(fadeOut);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only requests tagged with this exact activity object are cancelled, so image loads into
		// views that are going away stop.
		Picasso.get().cancelTag(getActivity());
	}

	public TabLayout.Tab getTabBar(int position) {
		if (mTabLayout != null) {
			return mTabLayout.getTabAt(position);
		}
		return null;
	}

	/**
	 * The three overloads only turn resource ids into a string or drawable, and then defer to
	 * addTab(String, Drawable).
	 */
	public void addTab(String text, int resId) {
		addTab(text, getResources().getDrawable(resId));
	}
	public void addTab(int res, Drawable drawable) {
		addTab(getResources().getString(res),  drawable);
	}
	public void addTab(int res, int resId) {
		addTab(getResources().getString(res), getResources().getDrawable(resId));
	}
	/**
	 * Nothing happens while mTabLayout is null. Tabs are appended in call order, so the i-th
	 * addTab call becomes position i.
	 */
	public void addTab(String text, Drawable drawable) {
		if (mTabLayout != null) {
			Button view = (Button) LayoutInflater.from(getContext()).inflate(R.layout.icon_tab, null);
			view.setText(text);
			TabLayout.Tab tabBar = mTabLayout.newTab();
			tabBar.setCustomView(view);
			mTabLayout.addTab(tabBar);
			ButtonDrawable.setDrawableStart2(view, drawable);
		}
	}

	/**
	 * If the fragment is not yet attached, the position is only stored in mTabPosition and no tab
	 * is selected.
	 */
	public void setSelectedTab( int position){
		if( isAdded() ) {
			// Positions at or beyond the tab count are ignored.
			if (mTabLayout != null && position < mTabLayout.getTabCount()) {
				// Selecting an already-selected tab would not change the selection, so the fade-in
				// is replayed directly.
				if( mTabLayout.getTabAt( position).isSelected() ){

					willBeDisplayed();
				}
				else {
					mTabLayout.getTabAt(position).select();
				}
			}
		}else{
			mTabPosition = position;
		}
	}

	/**
	 * goToTop and refresh are empty hooks for subclasses to override.
	 */
	public void goToTop(){

	}

	public void refresh(){

	}


}
