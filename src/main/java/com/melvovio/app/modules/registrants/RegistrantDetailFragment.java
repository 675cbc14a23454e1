/*
 * Shows a single registrant from the local database: a header with photo or initials, the name and
 * a function/company line, then cells for description, email, phone, country and address, followed
 * by meta values. The registrant id comes from the fragment arguments, or from saved state when
 * the argument is missing, and is written back in onSaveInstanceState. onCreateView fills tco and
 * launcherid, which onResume and onActivityResult read later, so those rely on it having run
 * first. When a RESTART result comes back without data, onActivityResult turns it into a link back
 * to this detail and finishes the activity.
 */
package com.melvovio.app.modules.registrants;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class RegistrantDetailFragment extends BaseFragment{
	private String id, launcherid;
	TCObject tco;
	private final int NOTES = 5333, SHARE = 5346;
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saving the id lets a recreated fragment reload the same registrant.
		outState.putString("id",id);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.attendee_detail, container,false);

		id = getArguments().getString("id");
		
		if(id != null)
			tco = DB.getFirstObject("registrant", "id", id);
		
		// Saved state is used only when the arguments held no id.
		if(savedInstanceState != null && id==null) {
			id = savedInstanceState.getString("id");
			tco = DB.getFirstObject("registrant", "id", id);
		} 
		
		
		
		AdHelper.showAds(this, AdHelper.buildPath("91", "detail", id));
		
		RoundedImageView iv = (RoundedImageView) v.findViewById(R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView sub = (TextView) v.findViewById(R.id.sub);
		
		// Looks up the launchers row for the registrant's event with this module type; its id, or
		// "" when absent, goes into the link built in onActivityResult.
		launcherid		= DB.getFirstObject("launchers", "eventid == '" + tco.get("eventid") + "' AND moduletypeid", "91").get("id", "");
			
		if(tco.has("imageurl")){
			new FastImageLoader(getActivity()).DisplayImage(tco.get("imageurl"), iv);
		}else{
			// No image: show the initials instead
			iv.setVisibility(View.GONE);
			
			TextView initial = (TextView) v.findViewById(R.id.initial);
			initial.setVisibility(View.VISIBLE);
			
			// For firstname "Ann" and name "de Vries" the split gives ["Ann","de","Vries"], so the
			// initials are "A"+"d", upper-cased to "AD"; a single word gives one letter.
			String[] split = (tco.get("firstname")+" " +tco.get("name")).trim().split("\\s+");
			initial.setText((split[0].substring(0,1) + ((split.length>1)?split[1].substring(0,1):"")).toUpperCase());
		}
		
		name.setText(tco.get("firstname") + " " + tco.get("name"));
		
		String subTxt = tco.get("function", "");
		// Function "Manager" and company "Bakery" give "Manager, Bakery"; with no function the
		// result is " Bakery" with a leading space.
		if(tco.has("company")) subTxt += (subTxt.length()>0?", ":" ") + tco.get("company");
		
		sub.setText(subTxt);
		
		if(tco.has("description")){
			// The description is rendered as HTML.
			Cell c = UI.addCell(v, Html.fromHtml(tco.get("description")));
			c.setBackgroundDrawable(UI.getBackground());
			c.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		// The email cell is added even without an email; tapping it opens a mail action for that
		// address.
		Cell c = UI.addCell(v, tco.get("email"), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Actions.doMail(getActivity(), tco.get("email"));
			}
		}, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor"))); 
		c.setBackgroundDrawable(UI.getBackground());
		
		if(tco.has("phonenr")){
			c = UI.addCell(v, tco.get("phonenr"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doCall(getActivity(), tco.get("phonenr"), RegistrantDetailFragment.this);
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		if(tco.has("country")){
			// The country cell has no click action.
			UI.addCell(v, tco.get("country"), null, UI.getColorOverlay(getActivity(), R.drawable.icon_flag, LO.getLo("actionImageOverlayColor"))); 
		}
		
		if(tco.has("address")){
			c = UI.addCell(v, tco.get("address"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doNavigate(getActivity(), tco.get("address"));
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_navigate_white, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		// Adds meta-value rows from registrantmetavalue that belong to this registrant id.
		UI.AddMetaData(this, "registrantmetavalue", "registrantid", id, v);
		
		return v;
		
	}
	

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onResume() {
    	super.onResume();
    	    	
    	// Analytics are logged only when the registrant has a loggingpath.
    	if(tco.has("loggingpath"))
			TCAnalytics.log(getActivity(), tco.get("loggingpath"), "",tco.get("eventid"));
	}
		    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass a link back to this detail to the calling activity
		if (resultCode == BaseLauncher.RESTART && data==null) {
			data = new Intent();
			data.putExtra("eventid", tco.get("eventid"));
			// With launcherid "7" and id "42" the link is "/launcherId:7/detailId:42".
			data.putExtra("linktomodule", "/launcherId:"+launcherid+"/detailId:"+id);
			getActivity().setResult(BaseLauncher.RESTART, data);
			getActivity().finish();
		}

		// super still receives data, which here may be the intent built above.
		super.onActivityResult(requestCode, resultCode, data);
	}

}
