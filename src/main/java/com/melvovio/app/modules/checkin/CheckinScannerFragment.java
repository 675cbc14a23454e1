/*
 * Handles one scan direction: a scanned code is matched to an attendee, the check-in or check-out
 * is recorded through CheckinUtil, and a result banner is shown for four seconds in the parent
 * fragment's popup container. It must be a child of a fragment whose view contains popupcontainer.
 * The parent calls handleResult, which relies on checkinutil and container being set in
 * onActivityCreated beforehand. An unknown code writes nothing and shows an error banner instead.
 */
package com.melvovio.app.modules.checkin;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.Result;
import com.melvovio.app.modules.checkin.util.CheckinUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

public class CheckinScannerFragment extends Fragment {

	private String parenttype,parentid;
	private View v;
	private boolean ischeckin;
	private ViewGroup container;
	
	/**
	 * ARGB colours with partial alpha, used as backgrounds for the success and error banners.
	 */
	private int succes = Color.parseColor("#994CAF50");
	private int error = Color.parseColor("#99F44336");
	
	private CheckinUtil checkinutil;
	
	public static CheckinScannerFragment newInstance(String parenttype,String parentid,boolean ischeckin){
		CheckinScannerFragment fr = new CheckinScannerFragment();
		Bundle args = new Bundle();
		args.putString("parenttype", parenttype);
		args.putString("parentid", parentid);
		args.putBoolean("ischeckin", ischeckin);
		fr.setArguments(args);
		return fr;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		parenttype = getArguments().getString("parenttype");
		parentid = getArguments().getString("parentid");
		ischeckin = getArguments().getBoolean("ischeckin");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(v == null){
			v = inflater.inflate(R.layout.fragment_checkin_scanner, container, false);
		}else{
			((ViewGroup) v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		checkinutil = new CheckinUtil(getActivity(), parenttype, parentid);
		// The container lives in the parent's view, so both tabs' scanner fragments add their
		// banners to the same place.
		container = (ViewGroup) getParentFragment().getView().findViewById(R.id.popupcontainer);
		Toast.makeText(getActivity(), Localization.getStringByName(getActivity(), "scanner_label_tap_to_focus"), Toast.LENGTH_LONG).show();
	}
	
	public void handleResult(Result rawResult) {
		String barcode = rawResult.getText();
		
		// Scancodes may be stored with or without a usr/USR prefix
		String clean_barcode = barcode;
		// replace removes every occurrence, not only the leading one. For example, "USR42" gives
		// the clean code "42" and the candidates "42", "usr42" and "USR42".
		if(barcode.indexOf("usr") == 0)
			clean_barcode = clean_barcode.replace("usr", "");
		
		if(barcode.indexOf("USR") == 0)
			clean_barcode = clean_barcode.replace("USR", "");
		
		String usr_barcode = "usr"+clean_barcode;
		String USR_barcode = "USR"+clean_barcode;
		
		// The first two candidates are quoted inline with single quotes doubled; the third is
		// passed as the value argument for the trailing scancode column.
		TCObject attendee = DB.getFirstObject("attendees", "scancode == '"+clean_barcode.replace("'", "''")+"' OR scancode == '"+usr_barcode.replace("'", "''")+"' OR scancode", USR_barcode);
		// Having a name counts as a match; otherwise metavalues rows named Scancode or scancode
		// are tried with the clean, usr and USR forms, in that order.
		if(!attendee.has("name")){
			TCObject meta = DB.getFirstObject("metavalues", "(name == 'Scancode' OR name == 'scancode') AND value", clean_barcode);
			if(!meta.has("parentId")){
				meta = DB.getFirstObject("metavalues", "(name == 'Scancode' OR name == 'scancode') AND value", usr_barcode);
			}
			if(!meta.has("parentId")){
				meta = DB.getFirstObject("metavalues", "(name == 'Scancode' OR name == 'scancode') AND value", USR_barcode);
			}
			if(meta.has("parentId")){
				// The metavalue's parentId is taken as the attendee id, with "0" as the fallback.
				attendee = DB.getFirstObject("attendees", "id", meta.get("parentId", "0"));
			}
		}
		
		if(attendee.has("name")){
			
			final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
			tv.setText((attendee.get("firstname") + " " + attendee.get("name") + " " + (ischeckin?Localization.getStringByName(getActivity(), "checkin_label_checked_in", R.string.Checked_in):Localization.getStringByName(getActivity(), "checkin_label_checked_out", R.string.Checked_out))).toUpperCase());
			
			tv.setBackgroundColor(succes);
			if(ischeckin){
				checkinutil.checkin(attendee.get("id"));
			}else{
				checkinutil.checkout(attendee.get("id"));
			}
			container.addView(tv);
			// A background thread waits 4000 ms, then removes the banner on the UI thread, but
			// only while the fragment still has an activity.
			Thread thread = new Thread(){
				@Override
				public void run() {
					try {
						sleep(4000);
					} catch (InterruptedException e) {}
					Activity activity = getActivity();
					if(activity != null && container != null && tv != null){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								container.removeView(tv);
							}
						});
					}
				}
			};
			thread.start();
			
			// Caps the visible banners at four: adding a fifth makes the count 5, which is more
			// than 4, so the oldest, at index 0, is removed and 4 remain.
			if(container.getChildCount()>4)
				container.removeViewAt(0);
			
		}else{
			// No attendee matched, so nothing is recorded; the error banner uses the same
			// four-second removal and cap.
			final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
			tv.setText(Localization.getStringByName(getActivity(), "checkin_label_something_wrong", R.string.somethingwrong).toUpperCase());
			tv.setBackgroundColor(error);
			container.addView(tv);
			Thread thread = new Thread(){
				@Override
				public void run() {
					try {
						sleep(4000);
					} catch (InterruptedException e) {}
					Activity activity = getActivity();
					if(activity != null && container != null && tv != null){
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								container.removeView(tv);
							}
						});
					}
				}
			};
			thread.start();
			
			if(container.getChildCount()>4)
				container.removeViewAt(0);
		}
	}
}
