/*
 * Shows an event's posts as a scrolling list. The list is built from the local database: top-level
 * feed posts plus, when enabled, social-media posts, or the posts of one session, or the replies
 * to one post. init reads the per-event settings and fills the list at once from stored rows. The
 * host must call onResume to fetch fresh data through ActivityFeedRequest, and the callbacks
 * rebuild the list once every started fetch has finished. ActivityAdapter draws a prompt row and
 * the post rows, while IconClickListener handles like and share and sends users who are not logged
 * in to login first.
 */
package com.melvovio.app.modules.activityfeed.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.images.FastImageLoader;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityFeedView extends ListView implements AdapterView.OnItemClickListener {

	/**
	 * These start true, but init always overwrites them from the settings row, where "0" or a
	 * missing key means the feature is on.
	 */
	private boolean likesActive = true;
	private boolean commentsActive = true;
	private boolean socialfeedsActive = true;

	private ActivityAdapter adapter;
	private FragmentActivity act;
	private String parentpostid;
	private String sessionid;
	private String lang;
	private SimpleDateFormat sdf;
	private String eventid;
	private ProgressDialog dialog;
	private FeedListener listener;
	private View headerview;

	/**
	 * Completion flags for the two parallel fetches started by onResume; both are reset there and
	 * checked together by trySetupList.
	 */
	private boolean activityLoaded;
	private boolean socialLoaded;

	/**
	 * The XML constructors leave act, the ids and the settings unset, so init must be called
	 * before onResume or any click, since those use them.
	 */
	public ActivityFeedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ActivityFeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ActivityFeedView(FragmentActivity act, String eventid,
			String sessionid, String parentpostid) {
		super(act);
		init(act, eventid, sessionid, parentpostid);
	}

	public ActivityFeedView(FragmentActivity act, String eventid,
			String sessionid, String parentpostid, View headerview) {
		super(act);
		init(act, eventid, sessionid, parentpostid, headerview);
	}

	/**
	 * The listener is stored before init because init already calls setupList, so the listener
	 * gets dataLoaded for the stored rows too.
	 */
	public ActivityFeedView(FragmentActivity act, String eventid,
			String sessionid, String parentpostid, FeedListener listener) {
		super(act);
		this.listener = listener;
		init(act, eventid, sessionid, parentpostid);
	}

	public void init(FragmentActivity act, String eventid, String sessionid,
			String parentpostid) {
		init(act, eventid, sessionid, parentpostid, null);
	}

	public void init(FragmentActivity act, String eventid, String sessionid,
			String parentpostid, View headerview) {
		this.act = act;
		setDividerHeight(Converter.convertDpToPixel(0, act));
		setOnItemClickListener(this);

		this.eventid = eventid;
		this.sessionid = sessionid;
		this.parentpostid = parentpostid;
		this.headerview = headerview;

		// Used by the adapter to parse each post's timestampcreated, which is read as GMT before
		// it is turned into a relative time.
		sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
				Locale.getDefault());
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		lang = User.getLanguage(act, Event.getInstance().getId());

		// Feature switches are read with a default of "0", so an event without these keys gets
		// likes, comments and social feeds enabled.
		TCObject activitysettings = DB.getFirstObject("activityfeedsettings",
				"eventid", eventid);
		if (activitysettings.get("disable_likes", "0").equals("0")) {
			likesActive = true;
		} else {
			likesActive = false;
		}
		if (activitysettings.get("disable_comments", "0").equals("0")) {
			commentsActive = true;
		} else {
			commentsActive = false;
		}
		if (activitysettings.get("disable_socialfeeds", "0").equals("0")) {
			socialfeedsActive = true;
		} else {
			socialfeedsActive = false;
		}

		// Fills the list from stored rows straight away, so something shows before any network
		// fetch returns.
		setupList();
	}

	/**
	 * Social posts are fetched only for the top-level event feed, meaning no session and no parent
	 * post, and only when social feeds are enabled.
	 */
	public void onResume() {
		activityLoaded = false;
		socialLoaded = false;
		ActivityFeedRequest.getPosts(act, getActivityPostsListener, eventid,
				sessionid, parentpostid);
		if (sessionid == null && parentpostid == null && socialfeedsActive)
			ActivityFeedRequest.getSocialMedia(act, getSocialPostsListener,
					eventid);
	}

	/**
	 * The first test is the exact negation of the social-fetch test in onResume: when no social
	 * fetch was started, rebuild now. If the two tests drift apart, the list either rebuilds early
	 * or waits for a fetch that never comes.
	 */
	private ActivityFeedRequest.ActivityFeedListener getActivityPostsListener = new ActivityFeedRequest.ActivityFeedListener() {
		@Override
		public void onSucces() {
			if (sessionid != null || parentpostid != null || !socialfeedsActive)
				setupList();
			else{
				activityLoaded = true;
				trySetupList();
			}
		}

		// On failure the list is rebuilt from whatever the database holds, without waiting for the
		// other fetch.
		@Override
		public void onFail() {
			setupList();
		}
	};

	private ActivityFeedRequest.ActivityFeedListener getSocialPostsListener = new ActivityFeedRequest.ActivityFeedListener() {
		@Override
		public void onSucces() {
			socialLoaded = true;
			trySetupList();
		}

		@Override
		public void onFail() {
			setupList();
		}
	};

	/**
	 * Rebuilds only when both fetches succeeded. For example, if posts arrive first,
	 * activityLoaded is true but socialLoaded is false, so nothing happens until the social
	 * callback sets its flag and calls this again.
	 */
	private void trySetupList() {
		if(activityLoaded && socialLoaded)
			setupList();
	}

	/**
	 * The first entry is a plain Object placeholder, added only when comments are active, that the
	 * adapter draws as the write-a-post prompt. The query is then chosen with parentpostid first,
	 * then sessionid, then the event. For example, with sessionid "s1" and no parent, it takes the
	 * top-level posts of session s1, newest first.
	 */
	private void setupList() {
		ArrayList<Object> posts = new ArrayList<Object>();

		if (commentsActive) {
			posts.add(new Object());
		}

		if (parentpostid != null) {
			posts.addAll(DB
					.getListFromDb("posts", "parentpostid", parentpostid,
							"DATETIME(timestampcreated) DESC"));
		} else if (sessionid != null) {
			// Missing ids are stored as the literal text 'null', so the query compares against
			// that string and not against SQL NULL.
			posts.addAll(DB
					.getQueryFromDb(String
							.format("SELECT * FROM posts WHERE sessionid == '%1$s' AND parentpostid == 'null' ORDER BY DATETIME(timestampcreated) DESC",
									sessionid)));
		} else if (socialfeedsActive) {
			posts.addAll(DB
					.getQueryFromDb(String
							.format("SELECT * FROM posts WHERE eventid == '%1$s' AND sessionid == 'null' AND parentpostid == 'null' ORDER BY DATETIME(timestampcreated) DESC",
									eventid)));
		} else {
			// Without social feeds, only rows whose source is activityfeed are shown, so stored
			// social rows stay hidden.
			posts.addAll(DB
					.getQueryFromDb(String
							.format("SELECT * FROM posts WHERE eventid == '%1$s' AND sessionid == 'null' AND parentpostid == 'null' AND source== 'activityfeed' ORDER BY DATETIME(timestampcreated) DESC",
									eventid)));

		}

		// The header is added only once, before the adapter is first set; later rebuilds reuse the
		// adapter and just swap its items.
		if (adapter == null) {
			if (headerview != null) {
				this.addHeaderView(headerview);
			}
			adapter = new ActivityAdapter(getContext(), posts);
			setAdapter(adapter);
		} else {
			adapter.setListItems(posts);
			adapter.notifyDataSetChanged();
		}

		if (listener != null) {
			listener.dataLoaded();
		}
	}

	/**
	 * dataLoaded is called after every rebuild, including the first one from init and the ones
	 * after failed fetches.
	 */
	public interface FeedListener {
		public void dataLoaded();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// ListView counts the header in positions; addHeaderView(view) registers it with null
		// data, so a tap on the header yields null and matches neither branch below.
		Object obj = parent.getItemAtPosition(position);
		if (obj instanceof TCObject) {
			TCObject tco = (TCObject) obj;
			if (tco.get("source").equals("activityfeed")) {
				Intent intent = new Intent();
				intent.putExtra("eventid", tco.get("eventid"));
				intent.putExtra("parentpostid", tco.get("postid"));
				Navigation.open(act, intent, Navigation.ACTIVITY_DETAIL,
						Localization.getStringByName(act,
								"activityfeed_title_detail", R.string.detail));
			} else if (tco.get("source").equals("twitter")) {
				// Both branches open the same status URL; the first forces the Twitter app when it
				// is installed, and the second lets any handler such as a browser take it.
				if (isPackageInstalled("com.twitter.android", act)) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setPackage("com.twitter.android");
					i.setData(Uri.parse(String.format(
							"https://twitter.com/%1$s/status/%2$s",
							tco.get("username"), tco.get("postid"))));
					act.startActivity(i);
				} else {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(String.format(
							"https://twitter.com/%1$s/status/%2$s",
							tco.get("username"), tco.get("postid"))));
					act.startActivity(i);
				}
			} else if (tco.get("source").equals("facebook")) {
				String url = "https://www.facebook.com/%1$s/posts/%2$s";
				// The postid is expected as two parts joined by an underscore: "123_456" opens
				// .../123/posts/456, while an id without an underscore opens nothing.
				String[] ids = tco.get("postid").split("_");
				if (ids.length > 1) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(String.format(url, ids[0], ids[1])));
					act.startActivity(i);
				}
			} else if (tco.get("source").equals("instagram")) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(tco.get("url")));
				act.startActivity(i);
			}

		} else if (obj instanceof Object) {
			// The placeholder row opens the add-post screen with the current event, session and
			// parent ids, so a new post lands in the feed being viewed.
			if (UserModule.isLoggedIn(act)) {
				Intent intent = new Intent();
				intent.putExtra("eventid", eventid);
				intent.putExtra("sessionid", sessionid);
				intent.putExtra("parentpostid", parentpostid);
				intent.putExtra("adjustResize", true);
				Navigation.open(act, intent, Navigation.ACTIVITY_ADD_POST, "");
			} else {
				doLogin();
			}
		}
	}

	/**
	 * The adapter keeps its own items list and overrides getCount and getItem to read it, so
	 * setListItems replaces what is shown even though the superclass got the first list. Every row
	 * is inflated fresh, and convertView is never reused.
	 */
	private class ActivityAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items = new ArrayList<Object>();
		private LayoutInflater li;
		private FastImageLoader fil;
		private SimpleDateFormat format;
		private Drawable likesDrawable;
		private Drawable likedDrawable;
		private Drawable commentsDrawable;
		private Drawable shareDrawable;
		private Drawable greyLikesDrawable;
		private Drawable greyLikedDrawable;
		private Drawable greyCommentsDrawable;

		private Drawable notificationDrawable;
		private Drawable twitterDrawable;
		private Drawable facebookDrawable;
		private Drawable instagramDrawable;

		private int imageheight;
		private int imagewidth;

		/**
		 * All tinted icons are built once here and shared by every row.
		 */
		public ActivityAdapter(Context context, List<Object> objects) {
			super(context, 0, objects);
			items.addAll(objects);
			li = LayoutInflater.from(context);
			fil = new FastImageLoader(context);
			format = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss",
					Locale.getDefault());
			format.setTimeZone(TimeZone.getTimeZone("UTC"));

			likesDrawable = UI.getColorOverlay(context, R.drawable.likes,
					LO.getLo("actionImageOverlayColor"));
			likedDrawable = UI.getColorOverlay(context, R.drawable.liked,
					LO.getLo("actionImageOverlayColor"));
			commentsDrawable = UI.getColorOverlay(context,
					R.drawable.comments, LO.getLo("actionImageOverlayColor"));
			shareDrawable = UI.getColorOverlay(context,
					R.drawable.icon_share_big,
					LO.getLo("actionImageOverlayColor"));

			greyLikesDrawable = UI.getColorOverlay(context,
					R.drawable.likes_grey, Color.parseColor("#E6E6E6"));
			greyLikedDrawable = UI.getColorOverlay(context,
					R.drawable.liked_grey, Color.parseColor("#E6E6E6"));
			greyCommentsDrawable = UI.getColorOverlay(context,
					R.drawable.comments_grey, Color.parseColor("#E6E6E6"));

			// The notification icon and the network icons below use actionImageOverlayColor only
			// when it equals -1; any other value tints them with navbarColor.
			if (LO.getLo("actionImageOverlayColor") == -1) {
				notificationDrawable = UI
						.getColorOverlay(context,
								R.drawable.icon_activity_message,
								LO.getLo("actionImageOverlayColor"));
			} else {
				notificationDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_message,
						LO.getLo("navbarColor"));
			}

			if (LO.getLo("actionImageOverlayColor") == -1) {
				twitterDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_twitter,
						LO.getLo("actionImageOverlayColor"));
			} else {
				twitterDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_twitter,
						LO.getLo("navbarColor"));
			}

			if (LO.getLo("actionImageOverlayColor") == -1) {
				facebookDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_facebook,
						LO.getLo("actionImageOverlayColor"));
			} else {
				facebookDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_facebook,
						LO.getLo("navbarColor"));
			}

			if (LO.getLo("actionImageOverlayColor") == -1) {
				instagramDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_instagram,
						LO.getLo("actionImageOverlayColor"));
			} else {
				instagramDrawable = UI.getColorOverlay(context,
						R.drawable.icon_activity_instagram,
						LO.getLo("navbarColor"));
			}

			imageheight = Converter.convertDpToPixel(160, act);
			imagewidth = 0;
		}

		/**
		 * Only swaps the reference; the caller must call notifyDataSetChanged afterwards, as
		 * setupList does.
		 */
		public void setListItems(ArrayList<Object> items) {
			this.items = items;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// TCObject items are posts; any other item is the prompt placeholder.
			Object item = getItem(position);
			if (item instanceof TCObject) {
				TCObject post = (TCObject) item;
				convertView = li.inflate(R.layout.cell_feed, parent, false);

				ImageView imagetype = (ImageView) convertView
						.findViewById(R.id.imagetype);
				ImageView image = (ImageView) convertView
						.findViewById(R.id.image);
				TextView initial = (TextView) convertView
						.findViewById(R.id.initial);
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.icon);
				TextView name = (TextView) convertView
						.findViewById(R.id.name);
				TextView time = (TextView) convertView
						.findViewById(R.id.time);
				TextView text = (TextView) convertView
						.findViewById(R.id.text);

				TextView likesTxt = (TextView) convertView
						.findViewById(R.id.likesTxt);
				ImageView likes = (ImageView) convertView
						.findViewById(R.id.likes);
				TextView commentsTxt = (TextView) convertView
						.findViewById(R.id.commentsTxt);
				ImageView comments = (ImageView) convertView
						.findViewById(R.id.comments);
				ImageView share = (ImageView) convertView
						.findViewById(R.id.share);

				// No else branch is needed because every row is freshly inflated with its default
				// visibility.
				if (!likesActive) {
					likesTxt.setVisibility(View.GONE);
					likes.setVisibility(View.GONE);
				}

				if (post.get("source").equals("activityfeed")) {
					imagetype.setImageDrawable(notificationDrawable);
				} else if (post.get("source").equals("twitter")) {
					imagetype.setImageDrawable(twitterDrawable);
				} else if (post.get("source").equals("facebook")) {
					imagetype.setImageDrawable(facebookDrawable);
				} else if (post.get("source").equals("instagram")) {
					imagetype.setImageDrawable(instagramDrawable);
				} else {
					imagetype.setImageDrawable(null);
				}

				// In the replies view the left column of each row is hidden.
				if (parentpostid != null) {
					convertView.findViewById(R.id.leftview).setVisibility(
							View.GONE);
				}

				if (post.get("type").equals("picture")) {
					fil.DisplayImage(post.get("url"), image, imageheight,
							imagewidth);
					image.setVisibility(View.VISIBLE);
				} else {
					image.setVisibility(View.GONE);
				}

				// With no avatar URL, an initial is shown instead, taken from first name plus
				// name, then from the username, then from the localized Anonymous label. For
				// example, "anna" and "lee" pass "ANNA LEE" to getInitial.
				String imageurl = post.get("imageurl", "null");
				if (imageurl.equals("null")) {
					icon.setVisibility(View.GONE);
					if (!post.get("firstname", "null").equals("null")) {
						initial.setText(Converter.getInitial((post.get("firstname")
								+ " " + post.get("name")).toUpperCase(Locale
										.getDefault())));
					} else if (!post.get("username", "null").equals("null")) {
						initial.setText(Converter.getInitial(post.get("username")
								.toUpperCase(Locale.getDefault())));
					} else {
						initial.setText(Converter.getInitial(Localization
								.getStringByName(act,
										"activityfeed_label_anonymous",
										R.string.Anonymous).toUpperCase(
												Locale.getDefault())));
					}
				} else {
					initial.setVisibility(View.GONE);
					// Facebook avatar URLs are switched from http to https before loading.
					if (post.get("source").equals("facebook")) {
						imageurl = imageurl.replace("http://", "https://");
					}

					fil.DisplayImage(imageurl, icon,
							icon.getLayoutParams().height, icon
							.getLayoutParams().width);
				}

				// If timestampcreated is missing or does not parse, the time field stays empty.
				String timestamp = "";
				try {
					Date date = sdf.parse(post.get("timestampcreated"));

					timestamp = Dateparser.getTimeAgo(date.getTime(), act);

				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!post.get("firstname", "null").equals("null")) {
					name.setText(post.get("firstname") + " " + post.get("name"));
				} else if (!post.get("username", "null").equals("null")) {
					name.setText(post.get("username"));
				} else {
					name.setText(Localization.getStringByName(act,
							"activityfeed_label_anonymous", R.string.Anonymous));
				}

				time.setText(timestamp);
				text.setText(post.get("text"));

				// Own feed posts get theme-coloured icons; posts from other sources are drawn in
				// grey and, below, get no like handler.
				if (post.get("source").equals("activityfeed")) {
					likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
					likes.setImageDrawable(post.get("liked", "0").equals("1") ? likedDrawable
							: likesDrawable);
					commentsTxt.setTextColor(LO
							.getLo("seperatorBackgroundColor"));
					comments.setImageDrawable(commentsDrawable);
				} else {
					likesTxt.setTextColor(Color.parseColor("#E6E6E6"));
					likes.setImageDrawable(post.get("liked", "0").equals("1") ? greyLikedDrawable
							: greyLikesDrawable);
					commentsTxt.setTextColor(Color.parseColor("#E6E6E6"));
					comments.setImageDrawable(greyCommentsDrawable);
				}

				commentsTxt.setText(post.get("numberofcomments", "0"));
				likesTxt.setText(post.get("numberoflikes", "0"));

				share.setImageDrawable(shareDrawable);

				// A count stored as "null" hides the comment controls, and disabled comments hide
				// them in every case, overriding this.
				if (post.get("numberofcomments", "0").equals("null")) {
					commentsTxt.setVisibility(View.GONE);
					comments.setVisibility(View.GONE);
				} else {
					commentsTxt.setVisibility(View.VISIBLE);
					comments.setVisibility(View.VISIBLE);
				}

				if (!commentsActive) {
					commentsTxt.setVisibility(View.GONE);
					comments.setVisibility(View.GONE);
				}

				// Likes react only for activityfeed posts, while share is wired for every source.
				likesTxt.setOnClickListener(post.get("source").equals(
						"activityfeed") ? new IconClickListener(post) : null);
				likes.setOnClickListener(post.get("source").equals(
						"activityfeed") ? new IconClickListener(post) : null);
				share.setOnClickListener(new IconClickListener(post));

				// Posts that carry a parentpostid key are replies, so their action bar is hidden.
				if (post.has("parentpostid")) {
					convertView.findViewById(R.id.actions).setVisibility(
							View.GONE);
				}

			} else if (item instanceof Object) {
				// Prompt row: taller text in the replies view, and the logged-in attendee's avatar
				// when their stored record has an image URL.
				convertView = li.inflate(R.layout.cell_feed_mind, parent, false);

				if (parentpostid != null) {
					((TextView) convertView.findViewById(R.id.text))
					.setLines(4);
				}
				((TextView) convertView.findViewById(R.id.text))
				.setText(Localization
						.getStringByName(act,
								"activityfeed_action_comment",
								R.string.Comment));
				ImageView icon = (ImageView) convertView
						.findViewById(R.id.icon);
				if (UserModule.isLoggedIn(getContext())) {
					TCObject attendee = DB.getFirstObject("attendees", "id",
							UserModule.getAttendeeId(getContext()));
					if (attendee.has("imageurl")) {
						icon.setVisibility(View.VISIBLE);
						fil.DisplayImage(attendee.get("imageurl"), icon, icon
								.getLayoutParams().height, icon
								.getLayoutParams().width);
					}
				}
			}

			// Applies the app font to every row, whichever layout was inflated.
			UI.setFont((ViewGroup) convertView);

			return convertView;
		}
	}

	/**
	 * Looks the package up and treats NameNotFoundException as not installed.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Holds the post whose row was tapped; every action first requires login.
	 */
	private class IconClickListener implements View.OnClickListener {
		private TCObject tco;

		public IconClickListener(TCObject tco) {
			this.tco = tco;
		}

		@Override
		public void onClick(View v) {
			if (!UserModule.isLoggedIn(act)) {
				doLogin();
			} else {
				// The likes count and the likes icon both trigger a like, and the share icon
				// triggers a share.
				switch (v.getId()) {
				case R.id.likesTxt:
				case R.id.likes:
					like();
					break;
				case R.id.share:
					share();
				}
			}
		}

		/**
		 * Shows a blocking dialog kept in the outer field, then sends the opposite of the current
		 * state: liked "1" sends false, and anything else sends true. On success it calls the
		 * outer onResume, which refetches and redraws the new count.
		 */
		private void like() {
			dialog = new ProgressDialog(act);
			dialog.setMessage(Localization.getStringByName(act,
					"general_alert_message_loading", R.string.loading));
			dialog.setCancelable(false);
			dialog.show();

			ActivityFeedRequest.like(act, new ActivityFeedRequest.ActivityFeedListener() {

				@Override
				public void onSucces() {
					if (dialog != null && dialog.isShowing())
						dialog.dismiss();
					onResume();
				}

				@Override
				public void onFail() {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					Toast.makeText(
							act,
							Localization
							.getStringByName(act,
									"general_alert_message_something_wrong",
									R.string.somethingwrong),
									Toast.LENGTH_SHORT).show();
				}
			}, tco.get("eventid"), tco.get("postid"), !tco.get("liked", "0")
					.equals("1"));
		}

		private void share() {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			if (tco.get("type").equals("picture")) {
				String url = tco.get("url");
				File folder = new File(
						Environment.getExternalStorageDirectory(), "Melvovio");
				folder.mkdirs();
				// The file is named after the URL's hash code, so sharing the same picture again
				// writes to the same file.
				String filename = String.valueOf(url.hashCode());
				File newimage = new File(folder, filename);

				FastImageLoader fil = new FastImageLoader(act);
				File image = new File(fil.getPath(url));
				try {
					InputStream in = new FileInputStream(image);
					OutputStream out = new FileOutputStream(newimage);

					// Transfer bytes from in to out
					byte[] buf = new byte[1024];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					in.close();
					out.close();

					intent.setType("image/*");
					intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(newimage));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			intent.putExtra(Intent.EXTRA_TEXT, tco.get("text"));
			act.startActivity(intent);
		}
	}

	/**
	 * Opens the login screen for a result, with request code 0, from the host activity.
	 */
	private void doLogin() {
		Intent intent = new Intent(act, Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		act.startActivityForResult(intent, 0);
	}
}
