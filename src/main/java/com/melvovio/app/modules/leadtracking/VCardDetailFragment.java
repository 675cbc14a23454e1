/*
 * Shows a contact screen for a vCard passed as text in the "vcard" argument, reusing the attendee
 * detail layout. The photo is hidden and replaced by initials from the formatted name, and a
 * subtitle is built from the title and organization. Tappable rows are added for the first email
 * and for every phone number.
 */
package com.melvovio.app.modules.leadtracking;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.UI;
import com.melvovio.app.views.Cell;
import com.melvovio.app.views.RoundedImageView;
import com.melvovio.globalequityorganization5855.R;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Organization;
import ezvcard.property.Telephone;

public class VCardDetailFragment extends BaseFragment{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.attendee_detail, container, false);
		Bundle b = getArguments();
		
		final String barcode = b.getString("vcard");
		// Only the first card in the text is used.
		final VCard vcard = Ezvcard.parse(barcode).first();
		
		RoundedImageView image = (RoundedImageView) v.findViewById(R.id.image);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView subtitle = (TextView) v.findViewById(R.id.sub);

		// Image
		
		image.setVisibility(View.GONE);
		TextView initial = (TextView) v.findViewById(R.id.initial);
		initial.setVisibility(View.VISIBLE);
		FormattedName fname = vcard.getFormattedName();
		// Initials come from the first two space-separated words, so "Jane  Mary Doe" gives "JM"
		// and "jane" gives "J".
		if(fname != null && !fname.getValue().trim().isEmpty()){
			String[] parts = fname.getValue().trim().split(" +");
			initial.setText((parts[0].substring(0,1) + (parts.length > 1 ? parts[1].substring(0,1) : "")).toUpperCase());
			
			name.setText(fname.getValue());
		}
		
		String sub = "";
		Organization org = vcard.getOrganization();
		if(org != null){
			// With title "Manager" and organization "Sales" the subtitle is "Manager, Sales"; with
			// no title it is " Sales"; it stays empty when there is no organization.
			String organization = org.getValues().size() > 0 ? org.getValues().get(0) : "";
			String title = vcard.getTitles().size() > 0 ? vcard.getTitles().get(0).getValue() : "";
			sub += title;
			sub += (sub.length()>0 ? ", " : " ") + organization;
		}
		subtitle.setText(sub);
		
		// email
		
		if(vcard.getEmails().size() > 0){
			Cell c = UI.addCell(v, vcard.getEmails().get(0).getValue(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doMail(getActivity(), vcard.getEmails().get(0).getValue());
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_email, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		// phonenumbers
		
		for (final Telephone phone : vcard.getTelephoneNumbers()) {
			Cell c = UI.addCell(v, phone.getText(), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.doCall(getActivity(), phone.getText(), VCardDetailFragment.this);
				}
			}, UI.getColorOverlay(getActivity(), R.drawable.icon_tel, LO.getLo("actionImageOverlayColor")));
			c.setBackgroundDrawable(UI.getBackground());
		}
		
		return v;
	}
}
