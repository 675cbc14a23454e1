/*
 * Builds a scrolling help screen from a list of sections, each with a localized title, description
 * and image. onCreateView chooses the sections from the "screen" argument, reuses or inflates the
 * root view, finds its content container and stores an inflater. It then calls addSections, which
 * uses that container and inflater to add one cell per section in list order.
 */
package com.melvovio.app.modules.help;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;

public class HelpFragment extends BaseFragment {
	private LinearLayout linearLayout;
	private LayoutInflater layoutInflater;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ArrayList<Section> sections = new ArrayList<Section>();

		String screen = getArguments().getString("screen");
		
		// Reuse the previously inflated root view, detaching it from its old parent
		if (v == null) {
			v = inflater.inflate(R.layout.layout_scrollview, container, false);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
		}
		
		linearLayout = (LinearLayout) v.findViewById(R.id.content);
		
		layoutInflater = getLayoutInflater(savedInstanceState);
		
		// Only the "lead" screen adds sections; any other value leaves the list empty, so
		// addSections adds no cells.
		if(screen.equals("lead")){
			sections.add(new Section("leadtracking_label_explain_darklocation_title", "leadtracking_label_explain_darklocation_text", R.drawable.help_dark_location));
			sections.add(new Section("leadtracking_label_explain_reflection_title", "leadtracking_label_explain_reflection_text", R.drawable.help_reflection));
			sections.add(new Section("leadtracking_label_explain_print_quality_title", "leadtracking_label_explain_print_quality_text", R.drawable.help_print));
			sections.add(new Section("leadtracking_label_explain_manual_input_title", "leadtracking_label_explain_manual_input_text", R.drawable.help_manual_input));
		}
		
		addSections(sections);
		
		return v;
	}
	
	/**
	 * Even indices use the normal cell and odd ones the inverted cell, so with four sections
	 * indices 0 and 2 are normal, 1 and 3 inverted, and index 3 also hides its line.
	 */
	private void addSections(ArrayList<Section> sections) {
		Context context = getContext();
		
		// getContext() returns null while the fragment is detached, and then no cells are added.
		if (context != null) {
			for (int i = 0; i < sections.size(); i++) {
				Section section = sections.get(i);
				
				// Alternate between the normal and the mirrored cell layout
				int layoutId;
				if (i % 2 == 0) {
					layoutId = R.layout.cell_help;
				} else {
					layoutId = R.layout.cell_help_inverted;
				}
				
				// Inflated without a parent; the cell is attached only by the addView call at the
				// end of the loop.
				LinearLayout cell = (LinearLayout) layoutInflater.inflate(layoutId, null);
				
				TextView title = (TextView) cell.findViewById(R.id.title);
				title.setText(Localization.getStringByName(context, section.titleKey));
				
				TextView description = (TextView) cell.findViewById(R.id.description);
				description.setText(Localization.getStringByName(context, section.descriptionKey));
				
				ImageView image = (ImageView) cell.findViewById(R.id.image);
				image.setImageResource(section.imageResourceId);
				
				// No separator line below the last section
				if (i == sections.size() - 1) {
					cell.findViewById(R.id.line).setVisibility(View.GONE);
				}
				
				linearLayout.addView(cell);
			}
		}
	}
	
	/**
	 * The keys are resolved through Localization only when the cell is filled in; the image field
	 * is a drawable resource id.
	 */
	private class Section {
		public String titleKey;
		public String descriptionKey;
		public int imageResourceId;
		
		public Section(String titleKey, String descriptionKey, int imageResourceId) {
			this.titleKey = titleKey;
			this.descriptionKey = descriptionKey;
			this.imageResourceId = imageResourceId;
		}
	}

}
