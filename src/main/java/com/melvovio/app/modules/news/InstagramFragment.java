/*
 * Shows Instagram posts in a list, using the search URL stored as "instagramsearchurl" on the
 * local "social" record for this type and typeid. A plain thread fetches and parses the "results"
 * array into InstaObj items, then switches to the UI thread to install a new InstaAdapter and hide
 * the loading indicator. The view is kept and reused across onCreateView calls in the same way as
 * the Facebook list, and the retained flag stops a reused view from loading again.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class InstagramFragment extends ListFragment {
	private String type, typeid;
	private View v;
	private boolean retained;

	public static InstagramFragment newInstance(String type, String typeid) {
		InstagramFragment fr = new InstagramFragment();
		fr.type = type;
		fr.typeid = typeid;
		return fr;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (Check.inflateView(v)) {
			v = inflater.inflate(R.layout.listview, container, false);
		} else {
			((ViewGroup) v.getParent()).removeView(v);
			retained = true;
		}

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A visible loading indicator means a fetch is already running, so a second thread is not
		// started.
		if (!retained && v.findViewById(R.id.loading).getVisibility() == View.GONE) {
			new InstagramThread().start();

			if (getListAdapter() == null) {
				v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			}
		}
	}

	private class InstagramThread extends Thread {
		private ArrayList<InstaObj> items;

		@Override
		public void run() {
			super.run();

			String url = DB.getFirstObject("social", type, typeid).get("instagramsearchurl");
			String response = Internet.request(url, null, getActivity());

			try {
				// The list is created before parsing, so a parse failure still gives the adapter
				// an empty list rather than null; items parsed before the failure are kept.
				items = new ArrayList<InstaObj>();
				JSONObject jResonse = new JSONObject(response);
				JSONArray jResults = jResonse.getJSONArray("results");
				int len = jResults.length();
				for (int i = 0; i < len; i++) {
					JSONObject jcurrent = jResults.getJSONObject(i);

					InstaObj curObj = new InstaObj(jcurrent);
					items.add(curObj);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// getActivity is null once the fragment is detached, and the result is then discarded.
			if (getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setListAdapter(new InstaAdapter(getActivity(), items));
						v.findViewById(R.id.loading).setVisibility(View.GONE);
					}
				});
			}

		}
	}

	private class InstaAdapter extends ArrayAdapter<InstaObj> {
		private FastImageLoader fil;

		public InstaAdapter(Context context, List<InstaObj> objects) {
			super(context, 0, objects);
			fil = new FastImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_instagram, parent, false);
			InstaObj instaobj = getItem(position);

			ImageView photo = (ImageView) convertView.findViewById(R.id.url);

			TextView username = (TextView) convertView.findViewById(R.id.username);
			TextView username2 = (TextView) convertView.findViewById(R.id.username2);

			ImageView profilePicture = (ImageView) convertView.findViewById(R.id.profilepictureurl);

			TextView date = (TextView) convertView.findViewById(R.id.date);
			TextView caption = (TextView) convertView.findViewById(R.id.caption);


			int height = photo.getLayoutParams().height;
			int width = photo.getLayoutParams().width;

			// Clears the image first so a recycled row does not show the previous post's photo
			// while the new one loads.
			photo.setImageDrawable(null);

			// The view's layout width and height are passed as the target size for the loaded
			// image.
			fil.DisplayImage(instaobj.url, photo, height, width);

			height = profilePicture.getLayoutParams().height;
			width = profilePicture.getLayoutParams().width;

			fil.DisplayImage(instaobj.profilepictureurl, profilePicture, height, width);

			username.setText(instaobj.username);
			username2.setText(instaobj.username);
			// date is in seconds since the epoch, so it is multiplied by 1000 for milliseconds;
			// the relative text, for example "3 hours ago, 14:05", is cut at the first comma to
			// give "3 hours ago".
			date.setText(DateUtils.getRelativeDateTimeString(getActivity(), Long.parseLong(instaobj.date) * 1000, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS * 52, 0).toString().split(",")[0]);
			caption.setText(instaobj.caption);

			return convertView;
		}
	}

	private class InstaObj {
		public String url, username, profilepictureurl, date, caption;

		/**
		 * optString without a fallback yields an empty string for a missing key.
		 */
		public InstaObj(JSONObject jobj) {

			url = jobj.optString("url");
			username = jobj.optString("username");
			profilepictureurl = jobj.optString("profilepictureurl");
			date = jobj.optString("date");
			caption = jobj.optString("caption");
		}
	}

}
