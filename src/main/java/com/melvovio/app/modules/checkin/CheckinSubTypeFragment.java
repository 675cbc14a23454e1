/*
 * Shows an event's sessions for check-in as a pager with one list page per day. onActivityCreated
 * reads the event's distinct session dates, builds a SessionFragment for each date that has at
 * least one session, formats each date as that page's title and opens on the page whose date
 * matches today. onPageSelected keeps the page field, the header title and the arrow visibility in
 * step, while the prev and next arrows move the pager one page at a time. Each SessionFragment
 * queries that day's sessions, lists them under group headers with premium sessions gathered at
 * the top, and opens the check-in detail for a tapped session.
 */
package com.melvovio.app.modules.checkin;

import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.BaseFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.UI;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.views.SwipeEnablerViewpager;
import com.melvovio.globalequityorganization5855.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CheckinSubTypeFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener{

	private String eventid;
	/**
	 * The adapter's count bounds next() and decides in onPageSelected when the forward arrow is
	 * hidden.
	 */
	private SessionFragmentPagerAdapter adapter;
	private SwipeEnablerViewpager viewpager;
	/**
	 * Position of the visible page; onPageSelected sets it, and prev() and next() step it.
	 */
	private int page = 0;
	/**
	 * Formatted date of each kept page, in the same order as the pager's fragments, so a page
	 * position indexes its header text.
	 */
	private List<String> titles;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The view is kept in the inherited field v when the view is recreated; a reused view must
		// be detached from its old parent first, since Android refuses to add a view that already
		// has one.
		if(v == null){
			v = inflater.inflate(R.layout.session_viewpager, container, false);
		} else{
			retained = true;
			((ViewGroup)v.getParent()).removeView(v);
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The event id comes from the arguments and scopes every query below.
		eventid = getArguments().getString("eventid");

		viewpager = (SwipeEnablerViewpager)getView().findViewById(R.id.pager);
		viewpager.setOnPageChangeListener(this);
		
		UI.getColorOverlay(getActivity(), R.drawable.icon_menu_back, LO.getLo("topTabTextColor"));
		UI.getColorOverlay(getActivity(), R.drawable.icon_menu_forward, LO.getLo("topTabTextColor"));
		
		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
		
		((TextView)getView().findViewById(R.id.group)).setTextColor(LO.getLo("topTabTextColor"));
		getView().findViewById(R.id.navigation).setBackgroundColor(LO.getLo("topTabBackgroundcolorHigh"));
		
		
		((ImageView)getView().findViewById(R.id.prev)).setImageResource(R.drawable.icon_menu_back);
		getView().findViewById(R.id.prev).setOnClickListener(this);
		((ImageView)getView().findViewById(R.id.next)).setImageResource(R.drawable.icon_menu_forward);
		getView().findViewById(R.id.next).setOnClickListener(this);


		// Stored dates are parsed as dd/MM/yyyy and shown with weekday, day and month name in the
		// language set for this event.
		SimpleDateFormat from = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
		SimpleDateFormat to = new SimpleDateFormat("EEE dd MMMM", new Locale(User.getLanguage(getActivity(), eventid)));
		// sqlEscapeString quotes the id for the query; pages follow the order of the startdate
		// column.
		List<TCObject> dates = DB.getQueryFromDb("SELECT DISTINCT date FROM sessions WHERE eventid == " + DatabaseUtils.sqlEscapeString(eventid) + " ORDER BY startdate ASC");
		
		List<Fragment> fragments = new ArrayList<Fragment>();
		titles = new ArrayList<String>();
		
		// index counts only pages that are kept, so today holds a position in the filtered pager,
		// not in the list of dates.
		int index = 0;
		int today = 0;
		for (TCObject date : dates) {
			// The fragment is built before it is attached so that getSize() can run its count
			// query with the date and event id already set on the fields.
			SessionFragment fr = SessionFragment.newInstance(date.get("date"), eventid);
			
			String s = "";
			// If a date fails to parse, its title stays empty and the page is still added when it
			// has sessions.
			try {
				Date dateobj = from.parse(date.get("date"));
				s = to.format(dateobj);
				Calendar day = Calendar.getInstance();
				day.setTime(dateobj);
				Calendar now = Calendar.getInstance();
				if(day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)){
					today = index;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		
			// Days without sessions get neither a page nor a title, which keeps titles and
			// fragments aligned by position.
			if(fr.getSize() > 0){
				titles.add(s);
				fragments.add(fr);
				index++;
			}
			
		}
		
		// The header starts with the first page's title; onPageSelected replaces it on later
		// selections.
		if(titles.size() > 0 && titles.get(0) != null){
			TextView group = (TextView)getView().findViewById(R.id.group);
			group.setText(titles.get(0));
		}
		
		// The first page needs no back arrow, and with zero or one page there is nowhere to go
		// forward either.
		getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
		if(fragments.size() <=  1){
			 getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
			
		}else{
			 UI.show(R.id.next, v);
		}
		
		adapter = new SessionFragmentPagerAdapter(getChildFragmentManager(), fragments);
		viewpager.setAdapter(adapter);
		// Opens on today's page, or on page 0 when no date matched.
		viewpager.setCurrentItem(today);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.prev:
				prev();
				break;
			case R.id.next:
				next();
				break;
		}
	}

	/**
	 * Steps back unless already on the first page; the pager's selection callback then refreshes
	 * the header and arrows.
	 */
	public void prev(){
		if(page!=0){
			viewpager.setCurrentItem(--page);
		}
	}

	/**
	 * Steps forward unless already on the last page as counted by the adapter.
	 */
	public void next(){
		if(page != adapter.getCount()-1){
			viewpager.setCurrentItem(++page);
		}
	}


	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		// Recording the position here keeps prev() and next() correct after the user swipes
		// instead of tapping the arrows.
		page = position;
		
		if(titles.size() > position && titles.get(position) != null){
			
			TextView group = (TextView)getView().findViewById(R.id.group);
			
			group.setText(titles.get(position));
			
			
			// Each arrow is hidden at its end of the pager, so with a single page both stay
			// hidden.
			if(position == 0){
				getView().findViewById(R.id.prev).setVisibility(View.INVISIBLE);
			}else{
				getView().findViewById(R.id.prev).setVisibility(View.VISIBLE);
			}
			
			if(position == adapter.getCount()-1){
				getView().findViewById(R.id.next).setVisibility(View.INVISIBLE);
			}else{
				getView().findViewById(R.id.next).setVisibility(View.VISIBLE);
			}
		}
	}


	/**
	 * Serves the fragments built up front rather than creating them on demand; getItem returns
	 * those same instances.
	 */
	private static class SessionFragmentPagerAdapter extends FragmentStatePagerAdapter {
		List<Fragment> fragments;

		public SessionFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int index) {
			return fragments.get(index);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}


	/**
	 * One day's session list for an event; the date and event id are held both in fields and in
	 * the arguments.
	 */
	public static class SessionFragment extends ListFragment {

		private String date;
		private String eventid;

		/**
		 * The fields serve getSize() before the fragment is attached; onActivityCreated reads the
		 * arguments again.
		 */
		public static SessionFragment newInstance(String date, String eventid) {
			final SessionFragment fr = new SessionFragment();
			fr.date = date;
			fr.eventid = eventid;
			Bundle args = new Bundle();
			args.putString("parameter", date);
			args.putString("eventid", eventid);
			fr.setArguments(args);
			return fr;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.listview, container, false);
			
			// The shared list layout's title row is not used on these pages.
			v.findViewById(R.id.title).setVisibility(View.GONE);
			((ListView)v.findViewById(android.R.id.list)).setFastScrollEnabled(true);
			return v;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			date = getArguments().getString("parameter");
			eventid = getArguments().getString("eventid");

			// Returns one row per session via GROUP BY sessions.id, carrying its group name,
			// space-joined tags, comma-joined speaker names and any premium title; meetings are
			// left out. The "+0" makes the group order value sort numerically, highest first, then
			// rows follow group name, start time and end time.
			Cursor sessions = DB.getDatabase().rawQuery("SELECT sessiongroups.name AS groupname, sessions.*, sessions.starttime, sessions.endtime"
					+ ", (SELECT GROUP_CONCAT(tagsv2.tag, ' ') FROM tagsv2 WHERE tagsv2.itemid == sessions.id AND tagsv2.itemtype == 'session') AS tag"
					+ ", GROUP_CONCAT(sp.name , ', ') AS speakernames"
					+ ", premium.title AS premium"
					+ " FROM sessions"
					+ " LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid"
					+ " LEFT OUTER JOIN speakers sp ON sp.id == speaker_session.speakerid"
					+ " LEFT OUTER JOIN sessiongroups ON sessiongroups.id == sessions.sessiongroupid"
					+ " LEFT OUTER JOIN premium ON premium.tableId == sessions.id AND premium.tablename == 'session'"
					+ " WHERE sessions.meeting == '0'"
					+ " AND sessions.eventid == ?"
					+ " AND date == ?"
					+ " GROUP BY sessions.id"
					+ " ORDER BY sessiongroups.order_value +0 DESC, groupname, sessions.starttime, sessions.endtime", new String[]{eventid, date});
			// The cursor is closed as soon as every row has been copied into list items.
			List<Object> listitems = getListItems(sessions);
			sessions.close();

			TCListObject.TCListObjectAdapter adapter = new TCListObject.TCListObjectAdapter(getActivity(), listitems, 0, false);
			adapter.setLayout(R.layout.cell_session);
			setListAdapter(adapter);
		}

		/**
		 * Builds the flat list: a String header the first time each group name is seen, then a
		 * TCListObject per session. Sessions with a premium title are also copied into a separate
		 * block headed by that title, and the block is put in front of the list, so such a session
		 * appears twice. An empty cursor gives an empty list.
		 */
		public List<Object> getListItems(Cursor sessions){
			List<Object> listitems = new ArrayList<Object>();
			List<Object> premiumitems = new ArrayList<Object>();

			String lang = User.getLanguage(getActivity(), Event.getInstance().getId());
			//Iterate over sessions
			int dateIndex = -1, nameIndex = -1, groupnameIndex = -1, speakernamesIndex = -1, starttimeIndex = -1, endtimeIndex = -1, idIndex = -1, tagIndex = -1, premiumIndex = -1;
			if(sessions.moveToFirst()){
				do {
					// Column positions are looked up once, on the first row, and reused for the
					// rest.
					if(dateIndex == -1){
						dateIndex = sessions.getColumnIndex("date");
						nameIndex = sessions.getColumnIndex("name");
						groupnameIndex = sessions.getColumnIndex("groupname");
						speakernamesIndex = sessions.getColumnIndex("speakernames");
						starttimeIndex = sessions.getColumnIndex("starttime");
						endtimeIndex = sessions.getColumnIndex("endtime");
						idIndex = sessions.getColumnIndex("id");
						tagIndex = sessions.getColumnIndex("tag");
						premiumIndex = sessions.getColumnIndex("premium");
					}

					//Pakken
					String id = sessions.getString(idIndex);
					String name = sessions.getString(nameIndex);
					String tag = sessions.getString(tagIndex);
					String sub2 = sessions.getString(speakernamesIndex);
					// Times stored with "h" as the separator, such as 09h30, become 09:30 to match
					// the HH:mm pattern given to Dateparser.
					String starttime = sessions.getString(starttimeIndex).replace("h", ":");
					String endtime = sessions.getString(endtimeIndex).replace("h", ":");
					String premium = sessions.getString(premiumIndex);
					//Session group
					String rawGroupname = sessions.getString(groupnameIndex);
					// A null group name becomes an empty string so fromHtml always gets a value.
					rawGroupname = (rawGroupname == null || rawGroupname.isEmpty()) ? "" : rawGroupname;
					// fromHtml turns markup and entities into plain text, so R&amp;D becomes R&D;
					// since rows arrive sorted by group, each header added below sits directly
					// before its sessions, and sessions without a group get none.
					String groupname = Html.fromHtml(rawGroupname).toString();

					// If group does not exist, add a header
					if(!listitems.contains(groupname) && !groupname.equals(""))
						listitems.add(groupname);


					// The second text line is the start and end time, each formatted by Dateparser
					// in the user's language, joined as "start - end".
					TCListObject object = new TCListObject(id, name,
							Dateparser.toTime(getActivity(), starttime, "HH:mm", lang) + " - " + Dateparser.toTime(getActivity(), endtime, "HH:mm", lang), sub2,
							null, (String)null).setSearch(tag);

					//Load meta
					List<TCObject> meta = DB.getListFromDb("metavalues", "parentType == 'session' AND type == 'color' AND parentId", id);
					if(meta.size() > 0){
						String color = meta.get(0).get("value");
						if(!color.startsWith("#")){
							color = "#" + color;
						}
						object.setColor(color);
					}


					listitems.add(object);
					if(premium != null){
						object.ispremium = true;
						// The premium title is added once as a header inside the premium block,
						// followed by each session carrying it.
						if(!premiumitems.contains(premium)){
							premiumitems.add(premium);
						}
						premiumitems.add(object);
					}

				} while (sessions.moveToNext());
			}
			// Inserting at index 0 puts the whole premium block above the group sections.
			listitems.addAll(0, premiumitems);

			return listitems;
		}


		/**
		 * Counts rows of sessions joined to speaker_session, so a session with several speakers
		 * counts more than once; the caller here only tests the result against zero. It reads the
		 * fields set in newInstance, not the arguments.
		 */
		public int getSize(){
			return Integer.parseInt(DB.getQueryFromDb("SELECT COUNT(sessions.id) AS count FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting == '0' AND sessions.eventid == " + DatabaseUtils.sqlEscapeString(eventid) + " AND date == " + DatabaseUtils.sqlEscapeString(date)).get(0).get("count"));
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			
			// Group headers are plain Strings, so only TCListObject rows open the detail.
			Object obj = l.getItemAtPosition(position);
			if(obj instanceof TCListObject){
				TCListObject tlo = (TCListObject) obj;
				
				// The detail screen receives the session as parent, with its id and the event id.
				Intent intent = new Intent();
				intent.putExtra("parenttype", "session");
				intent.putExtra("parentid", tlo.getId());
				intent.putExtra("eventid", eventid);
				Navigation.open(getActivity(), intent, Navigation.CHECKIN_DETAIL, tlo.getText());
			}
		}
	}

}
