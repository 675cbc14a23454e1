/*
 * Shows a mixed list of TCListObject rows and String separators, where the user can check leaf
 * items and filter the list by text. getView uses a checkbox layout for items whose extra contains
 * "childcount:0" and a plain layout for others, then fills in text, subtitles and an image or
 * initials. Checked ids are kept in one shared list. getView reads that list to set each checkbox
 * and highlight, and CheckChangedListener updates it before calling the callback. The filter
 * always searches the copied items list, puts the matches back into the adapter, and drops any
 * separator with no item after it.
 */
package com.melvovio.app.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

public class TCCheckboxAdapter extends ArrayAdapter<Object> {

	/**
	 * This is a copy of the constructor list, and the filter always searches it, so narrowing the
	 * shown rows never loses entries for a later, wider query.
	 */
	List<Object> items = new ArrayList<Object>();
	protected int textColor = LO.getLo("textcolor");
	protected int defaultImage = 0;
	protected FastImageLoader fil;
	protected int layout;
	/**
	 * Holds the ids of checked items. Checkbox changes add and remove entries in this same list,
	 * and the whole list is passed to the listener after each change.
	 */
	protected List<String> ids = new ArrayList<String>();
	public interface onCheckboxClickListener{
		public void onCheckboxClicked(List<String> ids);
	}
	
	protected onCheckboxClickListener listener;
	protected boolean hideInitials;

	public TCCheckboxAdapter(Context context,List<Object> objects, onCheckboxClickListener listener){
		this(context, objects, listener,false);
	}

	public TCCheckboxAdapter(Context context,List<Object> objects, onCheckboxClickListener listener, boolean hideInitials){
		this(context, objects, 0, listener,hideInitials);
	}

	public TCCheckboxAdapter(Context context,List<Object> objects, int defaultImage, onCheckboxClickListener listener){
		this(context, objects, defaultImage, listener,false);
	}

	/**
	 * The shorter constructors all end here, using 0 for defaultImage and false for hideInitials
	 * when those are not given.
	 */
	public TCCheckboxAdapter(Context context,List<Object> objects, int defaultImage, onCheckboxClickListener listener, boolean hideInitials) {
		super(context, 0, objects);
		this.defaultImage = defaultImage;
		this.listener = listener;
		this.hideInitials = hideInitials;
		this.items.addAll(objects);
		this.fil = new FastImageLoader(context);
	}
	
	/**
	 * Returns the live list rather than a copy, so later checks by the user change what the caller
	 * holds.
	 */
	public List<String> getIds() {
		return ids;
	}

	/**
	 * Replaces the selection list and redraws, so each visible checkbox and highlight matches the
	 * new ids.
	 */
	public void setIds(List<String> ids) {
		this.ids = ids;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View row, ViewGroup parent) {
		Object o = getItem(position);

		if (o instanceof TCListObject) {
			
			TCListObject tlo = (TCListObject) o;

			// A row is reused only if it was built for a list object and has a checkbox exactly
			// when the item needs one. For example, a recycled row without a checkbox is inflated
			// again for an item whose extra contains "childcount:0".
			if (row == null
					|| !(row.getTag() != null && row.getTag().equals("tlo"))
					|| (row.findViewById(R.id.checkbox) != null) != tlo.extra.contains("childcount:0")) {
				
				if(tlo.extra.contains("childcount:0"))
					layout = R.layout.cell_tcobject_checkbox;
				else
					layout = R.layout.cell_tcobject;
				
				row = LayoutInflater.from(getContext()).inflate(layout, null);

				UI.setFont((TextView) row.findViewById(R.id.text));
				UI.setFont((TextView) row.findViewById(R.id.initial));
				UI.setFont((TextView) row.findViewById(R.id.sub1));
				UI.setFont((TextView) row.findViewById(R.id.sub2));

				row.setTag("tlo");
			}
			// Views are looked up again on every call, because the row's tag holds the "tlo"
			// marker rather than this holder.
			final Holder holder = new Holder();
			holder.text = (TextView) row.findViewById(R.id.text);
			holder.initial = (TextView) row.findViewById(R.id.initial);
			holder.sub1 = (TextView) row.findViewById(R.id.sub1);
			holder.sub2 = (TextView) row.findViewById(R.id.sub2);
			holder.icon = (ImageView) row.findViewById(R.id.icon);
			holder.checkbox = (CheckBox) row.findViewById(R.id.checkbox);
			// a recycled row may have hidden its subtitles for another item
			holder.sub1.setVisibility(View.VISIBLE);
			holder.sub2.setVisibility(View.VISIBLE);
			
			if(hideInitials){
				holder.initial.setVisibility(View.GONE);
				holder.icon.setVisibility(View.GONE);
				holder.sub1.setVisibility(View.GONE);
				holder.sub2.setVisibility(View.GONE);
			}

			holder.text.setTextColor(textColor);
			holder.sub1.setTextColor(textColor);
			holder.sub2.setTextColor(textColor);

			row.setBackgroundColor(Color.TRANSPARENT);
			
			// setText hides a view when its value is null, so a missing subtitle stays hidden for
			// this item.
			setText(holder.text, tlo.getText());
			setText(holder.sub1, tlo.getSub1());
			setText(holder.sub2, tlo.getSub2());
			
			holder.icon.setVisibility(View.GONE);
			if (tlo.getImg() != null) {
				holder.icon.setVisibility(View.VISIBLE);
				if(holder.initial != null)
					holder.initial.setVisibility(View.GONE);
				if (defaultImage == 0) {
					holder.icon.setVisibility(View.GONE);
				} else {
					holder.icon.setVisibility(View.GONE);
					holder.initial.setVisibility(View.VISIBLE);
					// Initials are the first letters of the first two space-separated words,
					// upper-cased. For example, "ada lovelace" gives "AL" and "ada" gives "A".
					String[] split = tlo.getText().split(" ");
					holder.initial.setText((split[0].substring(0, 1) + ((split.length>1)?split[1].substring(0,1):"")).toUpperCase());
				}

				// The image is loaded at the icon's size as given by its layout params.
				if (!tlo.getImg().equals("")) {
					int h = holder.icon.getLayoutParams().height;
					int w = holder.icon.getLayoutParams().width;

					fil.DisplayImage(tlo.getImg(), holder.icon, h, w);
				}
			}

			if(holder.checkbox != null){
				// The listener is attached before setChecked, so the change caused by binding goes
				// to this item's id and not to a listener left by a recycled row. Because ids
				// already matches that state, the contains checks leave the list unchanged.
				holder.checkbox.setOnCheckedChangeListener(new CheckChangedListener(tlo.getId(), row));
				
				if(ids.contains(tlo.getId())){
					row.setBackgroundColor(Color.parseColor("#ff00ddff"));
					holder.checkbox.setChecked(true);
				}else{
					row.setBackgroundColor(Color.TRANSPARENT);
					holder.checkbox.setChecked(false);
				}
			}
			
		} else if (o.getClass() == String.class) {
			// Separators are inflated fresh on each call and tagged "sep", so the list-object
			// branch never reuses them.
			row = LayoutInflater.from(getContext()).inflate(R.layout.separator, parent, false);

			TextView tv = (TextView) row.findViewById(R.id.text);

			row.setTag("sep");

			UI.setFont(tv);

			tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
			tv.setTextColor(LO.getLo("separatorTextColor"));

			tv.setText((String) o);


		} else {
			// Any other item type is drawn as an empty view.
			row = new View(getContext());
		}

		return row;
	}
	
	/**
	 * Keeps the item's id and its row, so that a check toggles the id in ids and the row
	 * highlight, then reports the whole list to the listener if one is set.
	 */
	protected class CheckChangedListener implements CompoundButton.OnCheckedChangeListener{
		String id;
		View v;
		public CheckChangedListener(String id, View v){
			this.id = id;
			this.v = v;
		}
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				// The contains checks keep each id in the list at most once.
				if(!ids.contains(id)){
					ids.add(id);
					v.setBackgroundColor(Color.parseColor("#ff00ddff"));
				}
				
			}else{
				if(ids.contains(id)){
					ids.remove(id);
					v.setBackgroundColor(Color.TRANSPARENT);
				}
			}
			if(listener != null)
				listener.onCheckboxClicked(ids);
		}
	}

	/**
	 * A non-null text is set but does not make the view visible again, which is why the subtitles
	 * are reset to visible before binding.
	 */
	protected void setText(TextView tv, String text) {
		if (text == null)
			tv.setVisibility(View.GONE);
		else
			tv.setText(text);
	}

	private static class Holder {
		TextView text;
		TextView initial;
		TextView sub1, sub2;
		ImageView icon;
		CheckBox checkbox;
	}

	@Override
	public Filter getFilter() {
		// performFiltering builds the result, then publishResults replaces the adapter contents
		// with it and redraws.
		return new Filter() {

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence cs, FilterResults fr) {

				List<Object> filt = (List<Object>) fr.values;

				clear();
				addAll(filt);

				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence cs) {

				String cleaned = cs == null ? null : cs.toString().toLowerCase();

				FilterResults result = new FilterResults();

				List<Object> filt = new ArrayList<Object>();
				List<Object> buffer = new ArrayList<Object>();

				// A null or empty query returns the whole original item list.
				if (cleaned == null || cleaned.length() <= 0) {
					result.count = items.size();
					result.values = items;
				} else {
					// If the query has any character above 0x7F, it is matched against the raw
					// lowercased text. Otherwise the item text is first passed through
					// Normalizer.removeDiacritic.
					boolean isDiacritical = false;
					for (int i = 0, l = cleaned.length(); i < l; i++) {
						if (cleaned.charAt(i) > 0x7F)
							isDiacritical = true;
					}

					for (int i = 0, l = items.size(); i < l; i++) {

						// Only objects whose exact class is TCListObject are tested against the
						// text and the optional search string. Everything else, such as separator
						// strings, is kept for the next pass.
						if (items.get(i).getClass() == TCListObject.class) {

							TCListObject tlo = (TCListObject) items.get(i);

							String in = tlo.getText().toLowerCase();

							if (!isDiacritical)
								in = Normalizer.removeDiacritic(in);

							if (in.contains(cleaned)
									|| (tlo.getSearch() != null && tlo.getSearch().toLowerCase().contains(cleaned))) {

								buffer.add(tlo);
							}
						} else {
							buffer.add(items.get(i));
						}
					}

					// keep a separator only when a list item follows it
					for (int i = 0, l = buffer.size(); i < l; i++) {
						Object buf = buffer.get(i);

						// For example, a buffer of [sep A, sep B, item] keeps only sep B and the
						// item, and a separator at the very end is dropped.
						if (buf.getClass() == String.class) {
							if (i + 1 < l) {
								Object next = buffer.get(i + 1);

								if (next.getClass() == TCListObject.class) {
									filt.add(buf);
								}
							}
						} else {
							filt.add(buf);
						}

					}

					result.count = filt.size();
					result.values = filt;
				}

				return result;
			}
		};
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
}
