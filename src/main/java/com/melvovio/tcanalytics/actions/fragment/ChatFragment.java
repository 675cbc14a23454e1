/*
 * Hosts a ChatClientView created once per fragment instance and connects it with the device and
 * bundle ids stored in the arguments. onCreateView reuses the stored view after detaching it from
 * any old parent, and onActivityCreated calls connect each time the activity is created.
 */
package com.melvovio.tcanalytics.actions.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvovio.tcanalytics.utils.view.ChatClientView;

public class ChatFragment extends Fragment {

	private ChatClientView chatclient;

	public static ChatFragment newInstance(String deviceid, String bundleid) {
		ChatFragment fr = new ChatFragment();
		Bundle args = new Bundle();
		args.putString("deviceid", deviceid);
		args.putString("bundleid", bundleid);
		fr.setArguments(args);
		return fr;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The view must exist before onActivityCreated, which calls connect on chatclient.
		if(chatclient==null){
			chatclient = new ChatClientView(getActivity());
		}else{
			if(chatclient.getParent()!=null) ((ViewGroup)chatclient.getParent()).removeView(chatclient);
		}
		return chatclient;
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		chatclient.connect(getArguments().getString("deviceid"), getArguments().getString("bundleid"));
	}
}
