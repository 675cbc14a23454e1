/*
 * Records leads at an event from camera scans or typed input and shows a short banner for each
 * result. handleResult and onManualInputReceived both go through newScan, which checks the local
 * "leads" table for a duplicate and, if there is none, shows the loading dialog and sends the code
 * through LeadRequest.addLead. When the add finishes, addListener builds a success banner with a
 * readable name and may open the configured lead form. Banners stack at the top of the container,
 * at most four at once, and each removes itself after four seconds.
 */
package com.melvovio.app.modules.leadtracking;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.zxing.Result;
import com.melvovio.app.modules.leadtracking.util.LeadRequest;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.ScanWithManualInputFragment;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;

public class ScanLeadFragment extends ScanWithManualInputFragment{
	private ViewGroup container;
	private ProgressDialog dialog;
	private String eventid;

	/**
	 * Menu item id checked in onOptionsItemSelected; a match finishes the host activity.
	 */
	private int BACKTOLIST = 64;

	/**
	 * Id of the help icon added in onCreateOptionsMenu; selecting it opens the help screen for the
	 * "lead" topic.
	 */
	private int INFO = 65;
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The "eventid" argument is required here and is put on every new lead that newScan sends.
		eventid = getArguments().getString("eventid");
		container = (ViewGroup)getView().findViewById(R.id.container);
		
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		// Not cancelable, so the dialog stays until addListener dismisses it after the add request
		// returns.
		dialog.setCancelable(false);
		setHasOptionsMenu(true);
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		MenuItem item = menu.add(Menu.NONE,INFO,Menu.NONE, "info");
		item.setIcon(R.drawable.icon_question_nav);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == BACKTOLIST)
			getActivity().finish();
		else if(item.getItemId() == INFO) {
			Intent intent = new Intent();
			intent.putExtra("screen","lead");
			Navigation.open(getActivity(), intent, Navigation.HELP_SCREEN, Localization.getStringByName(getActivity(), "leadtracking_label_explain_navbar_title"));
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	public void onManualInputReceived(String manualInput) {
		newScan(manualInput);
	}
	
	/**
	 * Builds the green success banner; the displayed text is the registrant's name if the server
	 * linked one, else the email from a mailto code, else the vCard's formatted name, else the raw
	 * code.
	 */
	private void addScan(String scannedcode){
		// The prefix is dropped case by case, so "usr42" or "USR42" gives "42", while a mixed case
		// such as "Usr42" is kept as it is.
		String cleanScannedcode = scannedcode;
		if (scannedcode.startsWith("usr"))
			cleanScannedcode = scannedcode.replaceFirst("usr", "");
		if (scannedcode.startsWith("USR"))
			cleanScannedcode = scannedcode.replaceFirst("USR", "");

		final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
		
		// Lead rows may store the code bare or with either prefix, so all three forms are tried
		// until one has a scannedregistrantid.
		TCObject obj = DB.getFirstObject("leads", "scannedcode", cleanScannedcode);
		if (!obj.has("scannedregistrantid"))
			obj = DB.getFirstObject("leads", "scannedcode", "usr"+cleanScannedcode);
		if (!obj.has("scannedregistrantid"))
			obj = DB.getFirstObject("leads", "scannedcode", "USR"+cleanScannedcode);
		// scannedregistrantid is written by LeadRequest's add thread from the server's registrant
		// data; a row with "id" means a registrant was found.
		obj = DB.getFirstObject("registrant", "id", obj.get("scannedregistrantid"));
		if(obj.has("id")){
			scannedcode = obj.get("firstname") + " " + obj.get("name");
		}else{
			if(scannedcode.toLowerCase().startsWith("mailto:")){
				scannedcode = scannedcode.toLowerCase().replace("mailto:", "");
			}
			if(scannedcode.startsWith("BEGIN:VCARD")) {
				VCard vCard = Ezvcard.parse(scannedcode).first();
				FormattedName formatedName = vCard.getFormattedName();
				if(formatedName != null){
					scannedcode = formatedName.getValue();
				}
			}
		}
		
		tv.setText(String.format(Localization.getStringByName(getActivity(), "leadtracking_label_has_been_scanned_android", R.string.has_been_scanned), scannedcode));
		tv.setBackgroundColor(Color.parseColor("#994CAF50"));
		
		// Index 0 puts the newest banner on top.
		container.addView(tv, 0);
		
		// Background timer that removes this banner after 4000 ms, posting the removal to the UI
		// thread.
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {}
				
				Activity a  = getActivity();
				// The fragment may be detached by then, in which case getActivity() is null and
				// nothing is removed.
				if(a != null && container != null && tv != null){
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							container.removeView(tv);
						}
					});
				}
			}
		};
		
		thread.start();
		
		// After adding at index 0, a fifth child is the oldest banner, so dropping index 4 keeps
		// at most four visible.
		if(container.getChildCount() > 4)
			container.removeViewAt(4);
	}
	
	/**
	 * Same banner flow as addScan, but red and with a fixed "already scanned" message.
	 */
	private void allreadyScanned(){
		final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.view_scan_result, container, false);
		tv.setText(Localization.getStringByName(getActivity(), "leadtracking_label_already_scanned", R.string.you_have_allready_scanned));
		tv.setBackgroundColor(Color.parseColor("#99F44336"));
		
		container.addView(tv, 0);
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					Thread.sleep(4000);
				} catch (InterruptedException e) {}
				
				Activity a = getActivity();
				if(a != null && container != null && tv != null){
					a.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							container.removeView(tv);
						}
					});
				}
			}
		};
		
		thread.start();
		
		if(container.getChildCount() > 4)
			container.removeViewAt(4);
	}

	@Override
	public void handleResult(Result rawResult) {
		String scannedcode = rawResult.getText();
		newScan(scannedcode);
	}

	/**
	 * Runs on the UI thread once the add thread has stored the lead; scannedcode is the code as it
	 * was scanned.
	 */
	private LeadRequest.LeadRequestListener addListener = new LeadRequest.LeadRequestListener() {
		@Override
		public void onComplete(String scannedcode) {
			// The dialog is dismissed before the isAdded check so it never stays open after the
			// fragment detaches.
			if(dialog != null && dialog.isShowing())
				dialog.dismiss();
			if(!isAdded())
				return;
			addScan(scannedcode);
			
			String formid = UserModule.getLeadFormId(getActivity());
			// The stored form id may be the literal text "null", which is treated the same as
			// having no form.
			if(formid != null && !formid.equals("null")){
				final TCObject form = DB.getFirstObject("forms", "id", formid);
				if(form.has("id")){
					Intent intent = new Intent();
					intent.putExtra("formid", formid);
					intent.putExtra("barcode", scannedcode);
					Navigation.open(getActivity(), intent, Navigation.FORM, form.get("title"));
				}
			}
		}
	}; 
	
	/**
	 * Shared entry for camera and manual input; each call restarts the camera, then either sends a
	 * new lead or shows the duplicate banner.
	 */
	private void newScan(String scannedcode){
		// The camera is restarted 250 ms later, and only while the fragment is still attached and
		// the scanner exists.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if(getActivity() != null && scanner != null){
					scanner.startCamera();
				}
			}
		}, 250);
		
		String cleanScannedcode = scannedcode;
		if (scannedcode.startsWith("usr"))
			cleanScannedcode = scannedcode.replaceFirst("usr", "");
		if (scannedcode.startsWith("USR"))
			cleanScannedcode = scannedcode.replaceFirst("USR", "");
		
		// A code counts as new only if no undeleted lead matches its bare, "usr" or "USR" form;
		// for "USR42" that means "42", "usr42" and "USR42".
		if(DB.getSize("leads", "deleted == '0' AND scannedcode", cleanScannedcode) <= 0 &&
				DB.getSize("leads", "deleted == '0' AND scannedcode", "usr"+cleanScannedcode) <= 0 &&
				DB.getSize("leads", "deleted == '0' AND scannedcode", "USR"+cleanScannedcode) <= 0){
		
			dialog.show();
			
			TCObject tc = new TCObject();
			// The unstripped code is sent, so the server receives any prefix as scanned.
			tc.vars.put("scannedcode", scannedcode);
			tc.vars.put("eventid", eventid);
			
			LeadRequest.addLead(getActivity(), addListener, tc);
		}else{
			allreadyScanned();
		}
		
	}
	
	
}
