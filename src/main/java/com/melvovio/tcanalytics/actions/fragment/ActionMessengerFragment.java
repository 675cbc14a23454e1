/*
 * Builds a swipeable pager holding a chat page, a call page, or both, chosen by settings fetched
 * from the server. onCreateView creates the ViewPager once and hands the same instance back on
 * later view recreations. onActivityCreated reads the ids from the arguments and, while the pager
 * has no adapter, starts SettingsThread, which posts the bundle id to getSettings and creates
 * ChatFragment and/or CallFragment from the returned flags. It then posts setupPage to the UI
 * thread, which adds Chat and Call tabs only when both pages exist and installs FragmentAdapter,
 * whose count and items follow whichever fragments are non-null. The tab listener and the page
 * listener keep the selected tab and the visible page in step.
 */
package com.melvovio.tcanalytics.actions.fragment;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.tcanalytics.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActionMessengerFragment extends Fragment implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	
	private ViewPager viewpager;
	private String deviceid, bundleid;

	private CallFragment callFragment;
	private ChatFragment chatFragment;
	
	/**
	 * Both ids go into the arguments Bundle so the system can rebuild the fragment with them;
	 * onActivityCreated reads them back.
	 */
	public static ActionMessengerFragment newInstance(String deviceid, String bundleid) {
		ActionMessengerFragment fr = new ActionMessengerFragment();
		Bundle args = new Bundle();
		args.putString("deviceid", deviceid);
		args.putString("bundleid", bundleid);
		fr.setArguments(args);
		return fr;
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The pager is kept in a field so a returning fragment reuses it with its adapter and
		// pages; a view can have only one parent, so it is detached from the old container first.
		if(viewpager==null){
			viewpager = new ViewPager(getActivity());
			viewpager.setId(1);
			viewpager.setOnPageChangeListener(this);
		}else
			if(viewpager.getParent()!=null) ((ViewGroup)viewpager.getParent()).removeView(viewpager);
		
		return viewpager;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceid = getArguments().getString("deviceid");
		bundleid = getArguments().getString("bundleid");
		// back from the back stack, the kept pager still holds its pages and the action bar its tabs
		if(viewpager.getAdapter()==null) new SettingsThread().start();
	}

	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// Tab positions match pager positions because tabs are added Chat then Call, the same
		// order FragmentAdapter uses when both pages exist.
		viewpager.setCurrentItem(tab.getPosition());
	}

	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onPageScrollStateChanged(int state) {
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	public void onPageSelected(int position) {
		// an AppCompat host has no framework action bar, and so no tabs: the pages are swiped
		if(callFragment!=null&&chatFragment!=null&&getActivity().getActionBar()!=null){
			getActivity().getActionBar().setSelectedNavigationItem(position);
		}
	}
	
	private class SettingsThread extends Thread{
		public void run() {
			try {
				HttpPost post = new HttpPost(getContext().getString(R.string.api_url) + "0.1/messagingservice/getSettings");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("bundle", bundleid));
				post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				// On any other status or an exception setupPage is never posted and the adapter
				// stays null, so the next onActivityCreated starts another fetch.
				if(response.getStatusLine().getStatusCode() == 200 ){
					String resp = EntityUtils.toString(response.getEntity());
					JSONObject settings = new JSONObject(resp).getJSONObject("settings");
					
					// optString returns an empty string for a missing key, so an absent flag
					// counts as off, as does any value other than "1".
					if(settings.optString("chat").equals("1")){
						chatFragment = ChatFragment.newInstance(deviceid, bundleid);
					}
					if(settings.optString("callButton").equals("1")||settings.optString("callBackButton").equals("1")){
						callFragment = CallFragment.newInstance(deviceid, bundleid, settings);
					}
					// The fragment may have been detached while the request ran, in which case
					// getActivity is null and no UI work is posted.
					if(getActivity()==null) return;
					getActivity().runOnUiThread(setupPage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	Runnable setupPage = new Runnable() {
		
		@Override
		public void run() {
			final ActionBar ab;
			// Tabs are only shown when both chat and call are available
			if(callFragment!=null&&chatFragment!=null&&getActivity().getActionBar()!=null){
				ab = getActivity().getActionBar();
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
				ab.addTab(ab.newTab().setText("Chat").setTabListener(ActionMessengerFragment.this));
				ab.addTab(ab.newTab().setText("Call").setTabListener(ActionMessengerFragment.this));
			}
			// The adapter is set only after both fragment fields are assigned, because getCount
			// and getItem read them on each call.
			viewpager.setAdapter(new FragmentAdapter(getChildFragmentManager()));
		}
	};

	private class FragmentAdapter extends FragmentStatePagerAdapter {
		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int pos) {
			// With both pages, position 0 is chat and 1 is call; with one page, position 0 is
			// whichever fragment exists, so chat alone or call alone each fill the single page.
			if(getCount()>1){
				return pos==0?chatFragment:callFragment;
			}else{
				return chatFragment==null?callFragment:chatFragment;
			}
		}

		@Override
		public int getCount() {
			int i = 0;
			if(chatFragment!=null) i++;
			if(callFragment!=null) i++;
			
			return i;
		}
	}
	
}
