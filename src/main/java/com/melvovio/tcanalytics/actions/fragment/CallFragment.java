/*
 * Shows call and callback buttons according to the settings JSON handed over by
 * ActionMessengerFragment, and runs each button's request on its own background thread.
 * newInstance stores the settings as a string argument and onActivityCreated parses it back.
 * Clicking call posts the bundle and device id to startCall and opens the dialer with the returned
 * "tel" value; clicking callback posts to addCallback and ignores the reply. The loadingcall and
 * loadingcallback flags stop a second click from starting a duplicate request while one is
 * running, and each thread clears its flag and turns the activity's indeterminate progress off
 * through stopProggress.
 */
package com.melvovio.tcanalytics.actions.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import org.json.JSONException;
import org.json.JSONObject;

public class CallFragment extends Fragment implements View.OnClickListener {
	
	private String deviceid, bundleid;
	private View view, call, callback;
	private JSONObject settings;
	private boolean loadingcall, loadingcallback;

	public static CallFragment newInstance(String deviceid, String bundleid, JSONObject settings) {
		CallFragment fr = new CallFragment();
		Bundle args = new Bundle();
		args.putString("deviceid", deviceid);
		args.putString("bundleid", bundleid);
		// JSONObject cannot be put in a Bundle directly, so the settings travel as text and are
		// parsed in onActivityCreated.
		args.putString("settings", settings.toString());
		fr.setArguments(args);

		return fr;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The inflated view is kept and reused, detached from any previous parent, so
		// onActivityCreated can look up the buttons on it.
		if(view==null){
			view = inflater.inflate(R.layout.fragment_call, container, false);
		}else{
			if(view.getParent()!=null) ((ViewGroup)view.getParent()).removeView(view);
		}
		return view;
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		deviceid = getArguments().getString("deviceid");
		bundleid = getArguments().getString("bundleid");
		try {
			settings = new JSONObject(getArguments().getString("settings"));
		} catch (JSONException e) {
			// With the empty fallback, optString yields an empty string for both flags, so neither
			// visibility change below runs.
			settings = new JSONObject();
		}
		call = view.findViewById(R.id.call);
		callback = view.findViewById(R.id.callback);
		
		call.setOnClickListener(this);
		callback.setOnClickListener(this);
		
		if(settings.optString("callButton").equals("1")){
			call.setVisibility(View.VISIBLE);
			view.findViewById(R.id.wait_call).setVisibility(View.VISIBLE);
		}
		
		if(settings.optString("callBackButton").equals("1")){
			callback.setVisibility(View.VISIBLE);
			view.findViewById(R.id.wait_back).setVisibility(View.VISIBLE);
		}
	}

	public void onClick(View v) {
		// Progress is switched on before the guards in call and callback, so a click ignored as a
		// duplicate still sets it; the running thread's stopProggress switches it off.
		getActivity().setProgressBarIndeterminate(true);
		if(v==call){
			call();
		}else if(v==callback){
			callback();
		}	
	}
	

	private void call() {
		// The flag is set here on the UI thread and cleared by the worker thread at the end of its
		// run.
		if(loadingcall) return;
		loadingcall = true;
		new GetCallThread().start();
	}
	
	private void callback() {
		if(loadingcallback) return;
		loadingcallback = true;
		new CallbackTread().start();
	}
	
	private class GetCallThread extends Thread {
		public void run() {
			super.run();
			
			try {
				HttpPost post = new HttpPost(getContext().getString(R.string.api_url) + "0.1/messagingservice/startCall");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("bundle", bundleid));
				parameters.add(new BasicNameValuePair("deviceid", deviceid));
				post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if(response.getStatusLine().getStatusCode() == 200 ){
					JSONObject json = new JSONObject(EntityUtils.toString(response.getEntity()));
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL opens the dialer with the parsed tel URI filled in and leaves
					// placing the call to the user.
					intent.setData(Uri.parse(json.getString("tel")));
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The reset follows the try block, so the button works again whether the request
			// succeeded, returned another status, or threw.
			loadingcall = false;
			stopProggress();
		}
	}
	
	private class CallbackTread extends Thread { 
		public void run() {
			super.run();
			
			try {
				HttpPost post = new HttpPost(getContext().getString(R.string.api_url) + "0.1/messagingservice/addCallback");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("tel", bundleid));
				parameters.add(new BasicNameValuePair("bundle", bundleid));
				parameters.add(new BasicNameValuePair("deviceid", deviceid));
				post.setEntity(new UrlEncodedFormEntity(parameters, "UTF-8"));
				HttpClient client = new DefaultHttpClient();
				client.execute(post);
			} catch (Exception e) {
				e.printStackTrace();
			}
			loadingcallback = false;
			stopProggress();
		}
	}
	
	private void stopProggress() {
		// A worker may finish after the fragment has left its activity; in that case nothing is
		// posted.
		if(getActivity()==null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getActivity().setProgressBarIndeterminate(false);
			}
		});
	}
}
