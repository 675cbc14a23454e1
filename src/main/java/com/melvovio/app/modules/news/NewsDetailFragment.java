/*
 * Shows one news item in detail: either a row from the local "news" table or a Facebook or Twitter
 * post passed in as JSON. onCreateView reads the "newsType" argument, loads the row or builds a
 * permalink from the post id, and both paths end in the same view-filling showDetails. That method
 * sets the texts, images, a relative date and a styled action button. The loaded row tco is used
 * by onResume analytics, by state saving and by the share menu, which reloads it from the "id"
 * argument.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Actions;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class NewsDetailFragment extends BaseFragment {
	/**
	 * Database row, set only for NEWS items; while it is null, logging, state saving and the share
	 * item are all skipped.
	 */
	TCObject tco;
	private NewsType newsType;
	/**
	 * Menu item id that onOptionsItemSelected matches to start sharing.
	 */
	private final int SHARE = 434;

	public static enum NewsType {
		NEWS, FACEBOOK, TWITTER;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the row id is kept, so a recreated fragment can look the row up again.
		super.onSaveInstanceState(outState);

		if (tco != null) {
			outState.putString("id", tco.get("id"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Logs a view on every resume, but only for rows that carry a logging path.
		if(tco != null && tco.has("loggingpath")) {
			TCAnalytics.log(getActivity(), tco.get("loggingpath"), "", tco.get("eventid"));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu is never called and the share item cannot appear.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.bus_newsdetail, container, false);

		Bundle b = getArguments();

		newsType = (NewsType) b.getSerializable("newsType");
		FeedObject feedObject = null;

		// A stored news item (from the news list or a deep link) comes with its id only.
		if (b.getString("feedObject") == null) newsType = NewsType.NEWS;
		else try {
			// Parsed for every type; a JSON error is only printed and leaves feedObject null.
			feedObject = new FeedObject(new JSONObject(
					b.getString("feedObject")));
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		if (newsType == NewsType.NEWS) {
			tco = DB.getFirstObject("news", "id", b.getString("id"));
			// If the argument id finds no row after recreation, the id from the saved state is
			// tried instead.
			if(savedInstanceState != null && tco == null) {
				String id = savedInstanceState.getString("id");
				tco = DB.getFirstObject("news", "id", id);
			}
			
			// Ad path is built from "1", "detail" and the row id.
			AdHelper.showAds(this, AdHelper.buildPath("1", "detail", tco.get("id")));
			// A null author image hides the author view; NEWS passes its own url column for the
			// read-more button.
			showDetails(v, null, tco.get("title", ""), tco.get("datum", ""), tco.get("txt", ""),
					tco.get("image"), NewsType.NEWS, tco.get("url"));
		} else {
			showDetails(v, newsType, feedObject);
		}
		
		return v;
	}

	private void showDetails(View v, NewsType type, FeedObject fo){
		if(type == NewsType.FACEBOOK){
			String url = "https://www.facebook.com/%1$s/posts/%2$s";
			//format id
			String[] ids = fo.id.split("_");
			if(ids.length > 1){
				url = String.format(url, ids[0], ids[1]);
			}
			showDetails(v, fo.authorImage, fo.authorName, fo.date, fo.content, fo.imageurl, NewsType.FACEBOOK, url);
		}
		else if(type == NewsType.TWITTER){
			String url = String.format("https://twitter.com/%1$s/status/%2$s",fo.authorName,fo.id);
			showDetails(v, fo.authorImage, fo.authorName, fo.date, fo.content, fo.imageurl, NewsType.TWITTER, url);
		}
		else{
			// a post of another source (Instagram) has no type of its own: it is shown without a link
			showDetails(v, fo.authorImage, fo.authorName, fo.date, fo.content, fo.imageurl, null, null);
		}
	}
	private void showDetails(View v, String authorImage, String title,
			String timeIndication, String description, String imageUrl,
			NewsType newsType, final String url) {

		TextView tvName = (TextView) v.findViewById(R.id.name);
		TextView tvDescription = (TextView) v.findViewById(R.id.text);
		TextView tvDate = (TextView) v.findViewById(R.id.timeago);

		tvName.setText(title);
		tvName.setTextColor(LO.getLo("textcolor"));
		tvDescription.setText(description);
		tvDescription.setTextColor(LO.getLo("textcolor"));

		// A missing image hides its view instead of leaving an empty slot.
		if (authorImage != null) {
			FastImageLoader fastImageLoader = new FastImageLoader(getActivity());
			fastImageLoader.DisplayImage(authorImage,
					(ImageView) v.findViewById(R.id.authorImage));
		} else {
			UI.hide(R.id.authorImage, v);
		}

		if (imageUrl != null && !imageUrl.isEmpty() && !imageUrl.equals("null")) {
			FastImageLoader fastImageLoader = new FastImageLoader(getActivity());
			fastImageLoader.DisplayImage(imageUrl,
					(ImageView) v.findViewById(R.id.icon));
		} else {
			UI.hide(R.id.icon, v);
		}

		// Timestamps are read as "yyyy-MM-dd HH:mm:ss" in Brussels time; if parsing fails, d stays
		// at the current time.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
		df.setTimeZone(TimeZone.getTimeZone("Europe/Brussels"));
		Date d = new Date();
		try {
			d = df.parse(timeIndication);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Uses a one-minute (60000 ms) minimum resolution and switches to absolute dates after
		// seven days (604800000 ms). Only the text before the first comma is kept, so "2 hours
		// ago, 14:05" becomes "2 hours ago".
		tvDate.setText(DateUtils.getRelativeDateTimeString(getActivity(), d.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)
				.toString().split(",")[0]);
		tvDate.setTextColor(LO.getLo("textcolor"));

		// The action button is shown only when a url exists; otherwise it keeps its layout
		// default.
		if (newsType == NewsType.NEWS && url != null) {
			final TextView tv = (TextView) v.findViewById(R.id.action);
			tv.setVisibility(View.VISIBLE);

			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_activity_news);
			// setCompoundDrawables draws nothing without bounds, unlike the WithIntrinsicBounds
			// variant, so bounds are set from the drawable's minimum size.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());

			tv.setCompoundDrawables(null, null, drawable, null);

			tv.setTextColor(LO.getLo("separatorTextColor"));
			tv.setBackgroundColor(LO.getLo("seperatorBackgroundColor"));
			tv.setText(Localization.getStringByName(getContext(),"news_action_read_more"));

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.openWebview(NewsDetailFragment.this, url);
				}
			});
		} else if (newsType == NewsType.FACEBOOK && url != null) {
			final TextView tv = (TextView) v.findViewById(R.id.action);
			tv.setVisibility(View.VISIBLE);

			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_activity_facebook);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());

			tv.setCompoundDrawables(null, null, drawable, null);

			// This button uses a fixed color instead of the layout colors, and its text color is
			// not set.
			tv.setBackgroundColor(Color.parseColor("#3B5998"));
			tv.setText(Localization.getStringByName(getContext(),"news_action_open_facebook"));

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.openWebview(NewsDetailFragment.this, url);
				}
			});
		} else if (newsType == NewsType.TWITTER && url != null) {
			final TextView tv = (TextView) v.findViewById(R.id.action);
			tv.setVisibility(View.VISIBLE);

			Drawable drawable = getResources().getDrawable(
					R.drawable.icon_activity_twitter);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());

			tv.setCompoundDrawables(null, null, drawable, null);

			tv.setBackgroundColor(Color.parseColor("#4099FF"));
			tv.setText(Localization.getStringByName(getContext(),"news_action_open_twitter"));

			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// When the Twitter app is installed, setPackage sends the VIEW intent straight
					// to it.
					if (isPackageInstalled("com.twitter.android",
							getActivity())) {
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setPackage("com.twitter.android");
						i.setData(Uri.parse(url));
						getActivity().startActivity(i);
					} else {
						// Without the app, the link goes to any VIEW handler and is also opened in
						// the in-app webview.
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						getActivity().startActivity(i);

						Actions.openWebview(NewsDetailFragment.this, url);
					}
				}
			});
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		// Replaces the tco set in onCreateView. For feed posts or unknown ids it is null, so no
		// share item is added.
		tco = DB.getFirstObject("news", "id", getArguments().getString("id"));
		MenuItem item;
		// Sharing is offered only when social share is enabled for the news module of the item's
		// event.
		if(tco != null && ModuleUtil.hasSocialShareForModule(ModuleUtil.TABLE_NEWS, tco.get("eventid"))) {
			item = menu.add(0, SHARE, 0, getString(R.string.share));
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			item.setIcon(UI.getColorOverlay(getActivity(), R.drawable.icon_share, LO.getLo("navigationColor")));
		}
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case SHARE:
			share();
			break;

		default:
			break;
		}
		// Always passes on to the superclass, even after handling share.
		return super.onOptionsItemSelected(item);
	}
	
	public void share() {
		// Shares the item title as plain text with the app name as subject. This relies on tco
		// having been loaded by onCreateOptionsMenu, since the item only exists when that
		// succeeded.
		String link = tco.get("title", "");
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		shareIntent.putExtra(Intent.EXTRA_TEXT, link);
		startActivity(Intent.createChooser(shareIntent, "Share"));
	}
	
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an absent package, which becomes
			// false.
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
