/*
 * Shows one activity-feed post in full: a header view built from the local "posts" row and the
 * event's feed settings is handed to ActivityFeedView together with the post id. The like and
 * share buttons first check that the user is logged in; if not, the login screen is opened for a
 * result. When that result asks for a restart, the hosting activity finishes and passes back the
 * event id and a link to this post. A like request flips the local liked flag and count only after
 * the server call succeeds. Sharing a picture post copies the cached image to external storage and
 * attaches it.
 */
package com.melvovio.app.modules.activityfeed;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.modules.activityfeed.util.ActivityFeedRequest;
import com.melvovio.app.modules.activityfeed.view.ActivityFeedView;
import com.melvovio.app.modules.launcher.BaseLauncher;
import com.melvovio.app.modules.launcher.Login;
import com.melvovio.app.utils.AdHelper;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class PostDetailFragment extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Built once in onCreateView and reused whenever the view is created again.
	 */
	private ActivityFeedView afv;
	private String eventid;
	private String postid;
	private TCObject post;
	private ProgressDialog dialog;
	private ImageView likes;
	private TextView likesTxt;
	private String launcherid;
	/**
	 * Both flags default to enabled and are overwritten from the event's feed settings.
	 */
	private boolean likesActive = true;
	private boolean commentsActive = true;

	public PostDetailFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Needs arguments holding "eventid" and "parentpostid"; the whole header is built only on
		// first creation.
		if (afv == null) {
			eventid = getArguments().getString("eventid");
			postid = getArguments().getString("parentpostid");
			// The condition string narrows the match to module type '94' for this event; the
			// launcher id is used later in the restart link.
			launcherid = DB.getFirstObject("launchers", "moduletypeid == '94' AND eventid", eventid).get("id");

			post = DB.getFirstObject("posts", "postid", postid);

			TCObject tco = DB.getFirstObject("activityfeedsettings", "eventid",
					eventid);
			// Any value other than "0" disables the feature; a missing setting leaves it enabled.
			if (tco.get("disable_likes", "0").equals("0")) {
				likesActive = true;
			} else {
				likesActive = false;
			}
			
			if (tco.get("disable_comments", "0").equals("0")) {
				commentsActive = true;
			} else {
				commentsActive = false;
			}

			// Inflated without a parent because ActivityFeedView becomes the container for this
			// header.
			View v = inflater.inflate(R.layout.cell_feed_header, null, false);

			final ImageView image = (ImageView) v.findViewById(R.id.image);
			final TextView initial = (TextView) v.findViewById(R.id.initial);
			final ImageView icon = (ImageView) v.findViewById(R.id.icon);
			final TextView name = (TextView) v.findViewById(R.id.name);
			final TextView time = (TextView) v.findViewById(R.id.time);
			final TextView text = (TextView) v.findViewById(R.id.text);
			likesTxt = (TextView) v.findViewById(R.id.likesTxt);
			likes = (ImageView) v.findViewById(R.id.likes);
			final TextView commentsTxt = (TextView) v
					.findViewById(R.id.commentsTxt);
			final ImageView comments = (ImageView) v.findViewById(R.id.comments);
			final ImageView share = (ImageView) v.findViewById(R.id.share);

			if (!likesActive) {
				likesTxt.setVisibility(View.GONE);
				likes.setVisibility(View.GONE);
			}
			
			if (!commentsActive) {
				commentsTxt.setVisibility(View.GONE);
				comments.setVisibility(View.GONE);
			}			
			
			// FIT_CENTER with no height limit lets a picture post show its whole image.
			if (post.get("type").equals("picture")) {
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setMaxHeight(Integer.MAX_VALUE);
				image.setVisibility(View.VISIBLE);
				new FastImageLoader(getActivity()).DisplayImage(post.get("url"), image);
			} else {
				image.setVisibility(View.GONE);
			}

			// The literal "null" marks a missing avatar; the initial then comes from the full
			// name, else the username, else the anonymous label.
			String iconurl = post.get("imageurl", "null");
			if (iconurl.equals("null")) {
				icon.setVisibility(View.GONE);

				if (!post.get("firstname", "null").equals("null")) {
					initial.setText(Converter.getInitial(
							(post.get("firstname") + " " + post.get("name"))
									.toUpperCase(Locale.getDefault())));
				} else if (!post.get("username", "null").equals("null")) {
					initial.setText(Converter.getInitial(post.get("username").toUpperCase(Locale.getDefault())));
				} else {
					initial.setText(Converter.getInitial(Localization
									.getStringByName(getActivity(),
											"activityfeed_label_anonymous",
											R.string.Anonymous).toUpperCase(Locale.getDefault())));
				}
			} else {
				initial.setVisibility(View.GONE);
				new FastImageLoader(getActivity()).DisplayImage(iconurl, icon);
			}

			// Timestamps are read as GMT in "yyyy-MM-dd HH:mm:ss"; if parsing fails, date keeps
			// the current time.
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd' 'HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			Date date = new Date();
			try {
				date = sdf.parse(post.get("timestampcreated"));
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (!post.get("firstname", "null").equals("null")) {
				name.setText(post.get("firstname") + " " + post.get("name"));
			} else if (!post.get("username", "null").equals("null")) {
				name.setText(post.get("username"));
			} else {
				name.setText(Localization.getStringByName(getActivity(),
						"activityfeed_label_anonymous", R.string.Anonymous));
			}

			time.setText(Dateparser.getTimeAgo(date.getTime(), getActivity()));
			text.setText(post.get("text"));
			likesTxt.setText(post.get("numberoflikes", "0"));
			likesTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			likes.setImageDrawable(UI.getColorOverlay(
					getActivity(),
					post.get("liked", "0").equals("1") ? R.drawable.liked
							: R.drawable.likes, LO
							.getLo("seperatorBackgroundColor")));

			commentsTxt.setText(post.get("numberofcomments", "0"));
			commentsTxt.setTextColor(LO.getLo("seperatorBackgroundColor"));
			comments.setImageDrawable(UI.getColorOverlay(getActivity(),
					R.drawable.comments,
					LO.getLo("seperatorBackgroundColor")));
			share.setImageDrawable(UI.getColorOverlay(getActivity(),
					R.drawable.icon_share_big, LO
							.getLo("seperatorBackgroundColor")));
			// Only likes and share get a click handler; the comment icon here is display only.
			share.setOnClickListener(PostDetailFragment.this);
			likes.setOnClickListener(PostDetailFragment.this);

			UI.setFont((ViewGroup) v);

			afv = new ActivityFeedView(getActivity(), eventid, null, postid, v);
		} else {
			if (afv.getParent() != null)
				((ViewGroup) afv.getParent()).removeView(afv);
		}

		// Runs on every view creation, including when the retained view is reused.
		AdHelper.showAds(this, AdHelper.buildPath("94", "detail", postid));

		return afv;
	}

	/**
	 * The restart extra and request code 0 lead to the result handled in onActivityResult.
	 */
	private void doLogin() {
		Intent intent = new Intent(getActivity(), Login.class);
		intent.putExtra("homebutton", true);
		intent.putExtra("restart", true);
		startActivityForResult(intent, 0);
	}

	@Override
	public void onClick(View v) {
		// Both buttons need a logged-in user, so a tap while logged out only opens login.
		if (!UserModule.isLoggedIn(getActivity())) {
			doLogin();
		} else {
			switch (v.getId()) {
				case R.id.likes:
					like();
					break;
				case R.id.share:
					share();
					break;
			}
		}
	}
	
	/**
	 * A non-cancelable dialog blocks further taps until the request reports back.
	 */
	private void like() {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(Localization.getStringByName(getActivity(), "general_alert_message_loading", R.string.loading));
		dialog.setCancelable(false);
		dialog.show();

		// The final argument asks for the opposite of the current state, true when the post is not
		// yet liked.
		ActivityFeedRequest.like(getActivity(),
				new ActivityFeedRequest.ActivityFeedListener() {

					@Override
					public void onSucces() {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();

						// The flag is flipped first and the count then follows the new state, e.g.
						// liked "0" with 5 likes becomes liked "1" with 6.
						post.vars.put("liked",
								post.get("liked", "0").equals("1") ? "0"
										: "1");

						// parseInt throws if the stored count is not a whole number.
						int numberoflikes = Integer.parseInt(post.get(
								"numberoflikes", "0"));
						if (post.get("liked", "0").equals("1")) {
							numberoflikes++;
						} else {
							numberoflikes--;
						}
						post.vars.put("numberoflikes",
								"" + numberoflikes);

						likesTxt.setText(post.get("numberoflikes", "0"));
						likes.setImageDrawable(UI.getColorOverlay(
								getActivity(),
								post.get("liked", "0").equals("1") ? R.drawable.liked
										: R.drawable.likes,
								LO.getLo("seperatorBackgroundColor")));
					}

					@Override
					public void onFail() {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						Toast.makeText(getActivity(),
								Localization.getStringByName(getActivity(), "general_alert_message_something_wrong", R.string.somethingwrong),
								Toast.LENGTH_SHORT).show();
					}
				}, post.get("eventid"), post.get("postid"), !post.get(
						"liked", "0").equals("1"));
	}

	/**
	 * The share is plain text by default and switches to an image only if the file copy below
	 * succeeds.
	 */
	private void share() {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		if (post.get("type").equals("picture")) {
			// New Image
			String url = post.get("url");
			File root = new File(Environment.getExternalStorageDirectory(),
					"Melvovio");
			root.mkdirs();
			// The file is named after the URL's hash code, so sharing the same picture again
			// overwrites the same file.
			String savefilename = String.valueOf(url.hashCode());
			File savefile = new File(root, savefilename);

			// Old Image
			String path = new FastImageLoader(getActivity()).getPath(url);
			// The loader's cached copy of the image is the source; if it is absent, the exception
			// below leaves a text-only share.
			File sourcefile = new File(path);

			try {
				@SuppressWarnings("resource")
				InputStream in = new FileInputStream(sourcefile);
				OutputStream out = new FileOutputStream(savefile);

				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1024-byte chunks until read returns no more bytes.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				in.close();
				out.close();

				// Reached only after both streams are closed, so the attached file is complete.
				share.setType("image/*");
				share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(savefile));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The post text is attached in every case, alongside any image.
		share.putExtra(Intent.EXTRA_TEXT, post.get("text"));
		startActivity(share);
	}

	@Override
	public void onResume() {
		super.onResume();
		// afv is set in onCreateView, which runs before onResume.
		afv.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// After a login that asks for a restart, this activity finishes and passes a link back to
		// this post's launcher and detail.
		if (resultCode == BaseLauncher.RESTART) {
			if (data == null)
				data = new Intent();

			data.putExtra("eventid", eventid);
			// The link has the form "/launcherId:<launcherid>/detailId:<postid>".
			data.putExtra("linktomodule", "/launcherId:" + launcherid + "/detailId:" + postid);
			getActivity().setResult(BaseLauncher.RESTART, data);
			getActivity().finish();
		}
	}
}
