package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.BaseFragment;
import com.melvovio.app.TCActivity;
import com.melvovio.app.modules.launcher.AdFragment;
import com.melvovio.app.modules.launcher.LauncherDrawer;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class Navigation {

	public static String ATTENDEE_DETAIL = "com.melvovio.app.modules.attendees.AttendeeReadOnlyDetailFragment";
	public static String ATTENDEE_DETAIL_READ_ONLY = "com.melvovio.app.modules.attendees.AttendeeReadOnlyDetailFragment";
	public static String ATTENDEE_LIST = "com.melvovio.app.modules.attendees.AttendeeListFragment";

	public static String AROUND_ME = "com.melvovio.app.modules.aroundme.AroundMeFragment";
	
	public static String ACTIVITY_ADD_POST = "com.melvovio.app.modules.activityfeed.AddPostFragment";
	public static String ACTIVITY_DETAIL = "com.melvovio.app.modules.activityfeed.PostDetailFragment";
	public static String ACTIVITY_FEED = "com.melvovio.app.modules.activityfeed.ActivityFeedFragment";

	public static String CATALOG_DETAIL = "com.melvovio.app.modules.business.CatalogDetailFragment";
	public static String CATALOG_THUMBS = "com.melvovio.app.modules.business.BusinessThumbsFragment";
	public static String CATALOG_VIEWPAGER = "com.melvovio.app.modules.business.BusinessViewpagerFragment";
	
	public static String CHECKIN_ATTENDEELIST = "com.melvovio.app.modules.checkin.CheckinAttendeeList";
	public static String CHECKIN_ATTENDEEDETAIL = "com.melvovio.app.modules.checkin.CheckinAttendeeDetail";
	public static String CHECKIN_DETAIL = "com.melvovio.app.modules.checkin.CheckinDetailFragment";
	public static String CHECKIN_SCAN = "com.melvovio.app.modules.checkin.CheckinScanFragment";
	public static String CHECKIN_TYPE = "com.melvovio.app.modules.checkin.CheckinTypeFragment";
	public static String CHECKIN_SUBTYPE = "com.melvovio.app.modules.checkin.CheckinSubTypeFragment";
	
	public static String COUPONS = "com.melvovio.app.modules.coupons.CouponsFragment";
	
	public static String EVENT_LIST = "com.melvovio.app.modules.events.EventListFragment";
	public static String EVENT_LOAD = "com.melvovio.app.modules.events.LoadEventFragment";
	
	public static String EXHIBITOR_DETAIL = "com.melvovio.app.modules.exhibitors.ExhibitorDetailFragment";
	public static String EXHIBITOR_LIST = "com.melvovio.app.modules.exhibitors.ExhibitorListFragment";
	public static String EXHIBITOR_PICKER = "com.melvovio.app.modules.exhibitors.ExhibitorPickerFragment";

	public static String FAVORITES = "com.melvovio.app.modules.conferencebag.FavoritesFragment";
	public static String FAVORITES_V2 = "com.melvovio.app.modules.conferencebag.FavoritesV2Fragment";
	public static String FILTER = "com.melvovio.app.modules.filter.FilterFragment";
	public static String FIND_MY_BLANK = "com.melvovio.app.modules.findmy.FindMyFragment";
	public static String FIND_MY_FRIENDS = "com.melvovio.app.modules.findmy.FindMyFriendsFragment";
	public static String FLASHLIGHT = "com.melvovio.app.modules.flashlight.FlashLightFragment";
	public static String FORM = "com.melvovio.app.modules.webview.FormFragment";
	public static String FORM_OLD = "com.melvovio.app.modules.webview.WebViewFragment";
	public static String FULL_SCREEN_AD = "com.melvovio.app.modules.ad.FullScreenAd";

	public static String GENERAL_DETAIL = "com.melvovio.app.modules.blank.GeneralDetailFragment";
	public static String GAMIFICATION = "com.melvovio.app.modules.gamification.GamificationFragment";
	public static String GAMIFICATION_PRIZE = "com.melvovio.app.modules.gamification.GamificationPrizeFragment";

	public static String GROUP_LIST = "com.melvovio.app.modules.groups.GroupListFragment";
	public static String GROUP_LIST_MULTIPLE_CHOICE = "com.melvovio.app.modules.groups.GroupListFragmentMultipleChoice";
	public static String GROUP_IMAGE_LIST = "com.melvovio.app.modules.groups.GroupImageList";
	
	public static String HELP_SCREEN = "com.melvovio.app.modules.help.HelpFragment";
	
	public static String INFO_EVENT = "com.melvovio.app.modules.info.EventInfoFragment";
	public static String INFO_VENUE = "com.melvovio.app.modules.info.VenueInfoFragment";
	
	public static String ITEM_PICKER = "com.melvovio.app.utils.ItemPickerFragment";
	
	public static String LAUNCHER_GRID = "com.melvovio.app.modules.launcher.GridLauncherFragment";
	public static String LEAD_TRACKING = "com.melvovio.app.modules.leadtracking.LeadTabsFragment";
	public static String LEAD_SCAN = "com.melvovio.app.modules.leadtracking.ScanLeadFragment";
	public static String LEAD_VCARD = "com.melvovio.app.modules.leadtracking.VCardDetailFragment";
	public static String LINKED_ITEMS = "com.melvovio.app.modules.LinkedFragment";	
	
	public static String MAP = "com.melvovio.app.modules.map.MapFragment";
	public static String MAP_V2 = "com.melvovio.app.modules.map.MapV2Fragment";
	public static String MAP_LIST = "com.melvovio.app.modules.map.MapListFragment";
	public static String MATCH = "com.melvovio.app.modules.match.MatchFragment";
	public static String MATCH_HAVE = "com.melvovio.app.modules.match.HaveMatchFragment";
	
	public static String MEETING_DECLINE = "com.melvovio.app.modules.meeting.DeclineMeetingRequestFragment";
	public static String MEETING_REQ_ADD = "com.melvovio.app.modules.meeting.AddMeetingRequestFragment";	
	public static String MEETING_REQ_INVITEES = "com.melvovio.app.modules.meeting.InviteesFragment";
	public static String MEETING_REQ_ADD_INVITEES = "com.melvovio.app.modules.meeting.PickInviteesFragment";
	
	public static String NEWS_DETAIL = "com.melvovio.app.modules.news.NewsDetailFragment";
	public static String NEWS_LIST = "com.melvovio.app.modules.news.NewsTabsFragment";
	public static String NEWS_FEED = "com.melvovio.app.modules.news.NewsFeedFragment";
	public static String NOTES_ADD = "com.melvovio.app.modules.notes.AddNoteFragment";
	public static String NOTES_DETAIL = "com.melvovio.app.modules.notes.NoteDetailFragment";
	public static String NOTES_LIST = "com.melvovio.app.modules.notes.NotesFragment";
	public static String NOTI_DETAIL = "com.melvovio.app.modules.notifications.MessageDetailFragment";
	public static String NOTI_LIST = "com.melvovio.app.modules.notifications.NotificationsFragment";
	public static String NOTI_REQUEST = "com.melvovio.app.modules.notifications.RequestMeetingFragment";
	public static String NOTIFI_SEND = "com.melvovio.app.modules.notifications.SendMessageFragment";
	
	public static String PERSONAL_PROGRAM = "com.melvovio.app.modules.conferencebag.PersonalProgramFragment";
	public static String PHOTO_SHARER = "com.melvovio.app.modules.photosharer.PhotoSharerFragment";
	public static String PROFILE = "com.melvovio.app.modules.profile.ProfileFragment";
	public static String PROFILE_EDIT = "com.melvovio.app.modules.profile.EditProfileFragment";
	public static String PLACES_DETAIL = "com.melvovio.app.modules.places.PlaceDetailFragment";
	public static String PLACES_LIST = "com.melvovio.app.modules.places.PlacesFragment";
	
	public static String REGISTER = "com.melvovio.app.utils.usermodule.RequestAccountFragment";
	public static String REGISTRANT_DETAIL = "com.melvovio.app.modules.registrants.RegistrantDetailFragment";
	
	public static String SCAN_MANUAL = "com.melvovio.app.utils.ScanWithManualInputFragment";
 	public static String SCAVANGER_HUNT = "com.melvovio.app.modules.scavengerhunt.ScavengerFragment";
	public static String SEARCH_ALL = "com.melvovio.app.modules.search.SearchListAllFragment";
	public static String SESSION_DETAIL = "com.melvovio.app.modules.sessions.SessionDetailFragment";
	public static String SESSION_VIEWTYPE = "com.melvovio.app.modules.sessions.SessionViewTypeFragment";
	public static String SETTINGS = "com.melvovio.app.modules.settings.SettingsFragment";
	public static String SETTINGS_DEVICE = "com.melvovio.app.modules.settings.DeviceSettingsFragment";
	public static String SPEAKER_DETAIL = "com.melvovio.app.modules.speakers.SpeakerDetailFragment";
	public static String SPEAKER_LIST = "com.melvovio.app.modules.speakers.SpeakerListFragment";
	public static String SPONSOR_DETAIL = "com.melvovio.app.modules.sponsors.SponsorDetailFragment";
	public static String SPONSOR_LIST = "com.melvovio.app.modules.sponsors.SponsorListFragment";
	public static String SOCKET_MOBILE = "com.melvovio.app.modules.belvomex.BelvoMexFragment";
	public static String SWIPE_TO_MOBILE = "com.melvovio.app.modules.swipe2mobile.Swipe2MobileFragment";
	
	public static String VENUE_LIST = "com.melvovio.app.modules.places.VenueListFragment";
	
	public static String WEBVIEW = "com.melvovio.app.modules.webview.WebViewFragment";

	public enum OpenType{ContextBox, Activity, ActivityChild, Tablet};

	/**
	 * Open a Fragment
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 */
	public static void open(FragmentActivity act, Intent intent, String clazz, String title){
		open(act, intent, clazz, title, OpenType.Activity, false);
	}

	/**
	 * Open a Fragment
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 * @param type The type of how to open to the Fragment: Activity, contextBox, ActivityChild, Tablet
	 * @param isRoot Open a Fragment where to be back to is not an option
	 */
	public static void open(FragmentActivity act, Intent intent, String clazz, String title, OpenType type, boolean isRoot){
		
		// Check if the attendee is already in the DB, otherwise wait and get the attendee from the backend.
		if(clazz.equals(ATTENDEE_DETAIL)){
			fragmentActivity = act;

			final String id = intent.getStringExtra("id");
			if(DB.getSize("attendees", "id", id) == 0){

				final FragmentActivity interAct = act;
				final Intent interIntent = intent;
				final String interClazz = clazz;
				final String interTitle = title;
				final OpenType interType = type;
				final boolean interIsRoot = isRoot;

				AsyncTask<Bundle, Void, Boolean> loadAttendee = new AsyncTask<Bundle, Void, Boolean>(){
					@Override
					protected Boolean doInBackground(Bundle... params) {
						
						boolean everythingWentOk = true;
						
						for(Bundle p : params){
							if(fragmentActivity != null){
								List<NameValuePair> postparams = new ArrayList<NameValuePair>();
								postparams.add(new BasicNameValuePair("eventid", Event.getInstance().getId()));
								postparams.add(new BasicNameValuePair("attendeeid", p.getString("attendeeid")));

								String response = Internet.request("attendees/get", postparams, fragmentActivity);

								try {
									if(!response.isEmpty()){

										JSONArray attendees = new JSONObject(response).getJSONObject("data").getJSONArray("attendees");

										for (int i = 0; i < attendees.length(); i++) {
											try{
												JSONObject attendee = attendees.getJSONObject(i);

												Parser.attendeeJSONToDb(attendee);
											} catch (Exception e) {
												e.printStackTrace();
											}
										}
									}
								}catch (Exception e) {
									e.printStackTrace();
									everythingWentOk = false;
								}
							}
						}
						
						return everythingWentOk;
					}
					
					/**
					 * Show the loading bar in the Fragment.
					 */
					@Override
					protected void onPreExecute() {
						super.onPreExecute();

						TCActivity act = (TCActivity) fragmentActivity;
						if(act != null){
							FragmentManager fm = act.getSupportFragmentManager();

							int stackCount = fm.getBackStackEntryCount();

							if(fm.getFragments() != null){
								Fragment fr = fm.getFragments().get(stackCount > 0 ? stackCount-1 : 0);

								if(fr instanceof BaseFragment){
									BaseFragment bf = (BaseFragment) fr;

									if(bf.loading != null && !bf.loading.isShowing()){
										bf.loading.show();
									}
								}
							}
						}
					}
					
					/**
					 * Remove the loading bar and, when the attendee was fetched, open the Fragment.
					 */
					@Override
					protected void onPostExecute(Boolean ok) {
						super.onPostExecute(ok);
						
						TCActivity act = (TCActivity) fragmentActivity;
						if(act != null){
							FragmentManager fm = act.getSupportFragmentManager();

							int stackCount = fm.getBackStackEntryCount();

							if(fm.getFragments() != null){
								Fragment fr = fm.getFragments().get(stackCount > 0 ? stackCount-1 : 0);

								if(fr instanceof BaseFragment){
									BaseFragment bf = (BaseFragment) fr;

									if(bf.loading != null && bf.loading.isShowing()){
										bf.loading.hide();
									}
								}
							}
						}
						if(ok)
							continueOpen(interAct, interIntent, interClazz, interTitle, interType, interIsRoot);
					}
				};

				Bundle b = new Bundle();
				b.putString("attendeeid", id);
				b.putString("eventid", Event.getInstance().getId());
				loadAttendee.execute(b);
				
				return;
			}
		}

		continueOpen(act, intent, clazz, title, type, isRoot);
	}
	
	private static void continueOpen(FragmentActivity act, Intent intent, String clazz, String title, OpenType type, boolean isRoot){
		switch(type){
		case ContextBox:
			setContextBox(act, intent, clazz, title, isRoot);
			break;
		case Activity:
			openActivity(act, intent, clazz, title);
			break;
		case ActivityChild:
			setActivityChild(act, intent, clazz, title);
			break;
		case Tablet:
			setContextBox(act, intent, clazz, title, isRoot);
			break;
		}
	}

	/**
	 * Open the Fragment for with a requestcode. The Fragment gets the data returned and the requestcode which the intent was called.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 * @param requestCode The requestCode which will be send to the Fragment.
	 */
	public static void openForResult(FragmentActivity act, Intent intent, String clazz, String title, int requestCode) {
		if(App.tablet)
		{
			setContextBoxForResult(act, intent, clazz, title, requestCode);
		}
		else
		{
			openActivityForResult(act,intent,clazz, title, requestCode);
		}
	}

	/**
	 * Open the fragment in a child Activity.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 */
	private static void setActivityChild(FragmentActivity act, Intent intent, String clazz, String title) {
		
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, true);
		intent.putExtra("isChildActivity", true);
		BaseFragment fr = getFragment(act, intent);
		
		act.getIntent().putExtra("isChildActivity", true);

		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();

		trans.replace(R.id.contentbox1,fr);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Open the fragment in the ContextBox.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 */
	private static void setContextBox(FragmentActivity act, Intent intent, String clazz, String title, boolean isRoot) {

		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
		BaseFragment fr = getFragment(act, intent);

		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();

		trans.replace(R.id.contentbox1,fr);

		if(intent.hasExtra("clazz")){
			Log.v("FRD_ADS", "newInstance from Navigation");
			AdFragment adFragment = AdFragment.newInstance();
			trans.add(R.id.ads,adFragment);
		}
		if(!isRoot) trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Opens a Fragment in a BaseActivity.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 */
	private static void openActivity(FragmentActivity act, Intent intent, String clazz, String title){

		Intent actIntent = new Intent(act, BaseActivity.class);

		if(intent.getExtras() != null){
			actIntent.putExtras(intent.getExtras());
		}
		actIntent.setFlags(intent.getFlags());
		
		actIntent.putExtra("clazz", clazz);
		actIntent.putExtra("title", title);

		act.startActivityForResult(actIntent, 0);
	}

	/**
	 * Finsish a Fragment. If the app is running on a phone it will finish the BaseActivity that holds it.
	 * 
	 * @param fr
	 */
	public static void finish(Fragment fr){
		if(fr != null){
			if(App.tablet){
				FragmentManager fm = fr.getFragmentManager();
				if(fm != null){
					fm.popBackStack();
				}
			}else{
				Activity act = fr.getActivity();
				if(act != null){
					act.finish();
				}
			}
		}
	}

	/**
	 * Open a Fragment in the ContextBox with a requestcode.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 * @param requestCode Value used to identify the Fragment
	 */
	private static void setContextBoxForResult(FragmentActivity act,Intent intent, String clazz, String title, int requestCode)
	{
		intent.putExtra("clazz", clazz);
		intent.putExtra("title", title);
		intent.putExtra("requestCode", requestCode);
		intent.putExtra(BaseFragment.KEY_SHOW_HOME_AS_UP, false);
		BaseFragment fr = getFragment(act, intent);

		FragmentTransaction trans = act.getSupportFragmentManager().beginTransaction();

		trans.replace(R.id.contentbox1,fr);
		trans.addToBackStack(null);
		trans.commit();
	}

	/**
	 * Opens a Fragment with a request code in a BaseActivity.
	 * 
	 * @param act The Activity that opens the Fragment
	 * @param intent The intent for the Fragment
	 * @param clazz The name of the Fragment
	 * @param title The title for the action bar
	 * @param requestCode Value used to identify the Fragment.
	 */
	public static void openActivityForResult(FragmentActivity act, Intent intent, String clazz, String title, int requestCode)
	{
		Intent actIntent = new Intent(act, BaseActivity.class);

		if(intent.getExtras() != null){
			actIntent.putExtras(intent.getExtras());
		}
		
		actIntent.putExtra("clazz", clazz);
		actIntent.putExtra("title", title);
		act.startActivityForResult(actIntent, requestCode);
	}

	/**
	 * Get a new instance of the Fragment from the classname.
	 * 
	 * @param act	The activity where the Fragment should be created
	 * @param intent Intent where the name of the Fragment is in
	 * @return	New instance of the Fragment.
	 */
	public static BaseFragment getFragment(Activity act, Intent intent) {

		String clazzName = intent.getStringExtra("clazz");

		ClassLoader loader = act.getClassLoader();
		BaseFragment fragment;

		try {
			Class<?> clazz = loader.loadClass(clazzName);
			Constructor<BaseFragment> constructor = (Constructor<BaseFragment>) clazz.getConstructor();

			fragment = constructor.newInstance();
			fragment.setArguments(intent.getExtras());
		} catch (Exception e) {
			e.printStackTrace();
			fragment = null;
		}

		return fragment;
	}

	/**
	 * Reload the Fragment. If the Fragment is not opened from the LauncherDrawer the Activity will be restart
	 * to reload the Fragment instead of detach and attach the Fragment.
	 * 
	 * @param activity
	 * @param fr
	 */
	public static void restart(Activity activity, Fragment fr) {
		if(activity.getClass() == LauncherDrawer.class) //Fragment was opened from the drawer, we dont restart the app
		{
			FragmentTransaction ft = fr.getFragmentManager().beginTransaction();
			ft.detach(fr).attach(fr).commit();
		}
		else
		{
			activity.finish();
			activity.startActivity(activity.getIntent());
		}
	}

	/**
	 * Holds the information about a Fragment so it can be opened later.
	 */
	public static class NavigationObject{
		public Intent intent;
		public String clazz, title;

		public NavigationObject(Intent intent, String clazz, String title){
			this.intent = intent;
			this.clazz = clazz;
			this.title = title;
		}
	}

	private static FragmentActivity fragmentActivity;
}
