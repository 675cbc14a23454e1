/*
 * Shows one event's sessions as a vertical timeline with one column per location.
 * onActivityCreated finds the earliest start and latest end among the matching sessions, which are
 * narrowed by the SQL fragment `where`. It builds one row per hour between those two times, then
 * loads each location's sessions with their length and their offset from the first hour, both in
 * minutes. A ViewPager adapter turns each location into a scrollable column and places session
 * cells at DP_PER_MINUTE pixels per minute. Each column reports scrolling back here, so the hour
 * labels, grid lines, now marker and all attached columns stay at one shared offset.
 */
package com.melvovio.app.modules.sessions;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.views.ObservableVertScrollView;
import com.melvovio.globalequityorganization5855.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EventTimelineFragment extends Fragment implements ObservableVertScrollView.ScrollChangeListener {

	/**
	 * Pixel height of one minute, set from 2dp in onActivityCreated. Every row height, cell height
	 * and margin is a minute count times this value, so if 2dp converts to 4px, an hour row is
	 * 240px.
	 */
	private int DP_PER_MINUTE;
	
	private String eventid;
	private View v;
	
	/**
	 * Set when onCreateView reuses an existing view, so onActivityCreated skips the rebuild and
	 * does not add hour rows a second time.
	 */
	private boolean retained;
	/**
	 * Vertical offset shared by all timeline parts; columns created later scroll to it once laid
	 * out.
	 */
	private int activeScroll = 0;
	/**
	 * Sum of all hour-row heights, used as the height of each column's content and of the now
	 * container so they scroll over the same range.
	 */
	private int totalHeight = 0;
	/**
	 * Raw SQL text spliced directly into every query below, not bound as a parameter.
	 */
	private String where = "";
	
	/**
	 * Every column the adapter has created; entries are never removed, so onScrollChanged skips
	 * the ones whose parent is null.
	 */
	private ArrayList<ScrollView> scrollviews = new ArrayList<ScrollView>();
	
	/**
	 * Fields are set directly here; if the fragment also has arguments, onCreateView overwrites
	 * both values from them on first inflation.
	 */
	public static EventTimelineFragment newInstance(String eventid, String where){
		EventTimelineFragment fr = new EventTimelineFragment();
		fr.eventid = eventid;
		fr.where = where;
		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if(Check.inflateView(v)){
			Bundle args = getArguments();
			if(args != null){
				eventid = args.getString("eventid");
				where = args.getString("where");
			}
			
			v = inflater.inflate(R.layout.fragment_eventtimeline, container, false);
		}else{
			// A view can have only one parent, so the kept view is detached before the container
			// adds it again.
			retained = true;
			((ViewGroup)v.getParent()).removeView(v);
		}
		return v;
	}

	@Override
	public void onScrollChanged(ScrollView view, int l, int t, int oldl, int oldt) {
		// Whichever column moved, its offset t is copied to the hour labels, grid lines, now
		// marker and each attached column, always at horizontal position 0.
		activeScroll = t;
		getView().findViewById(R.id.timeindicator).scrollTo(0, t);
		getView().findViewById(R.id.timelines).scrollTo(0, t);
		getView().findViewById(R.id.nowcontainer).scrollTo(0, t);
		
		for(ScrollView sc : scrollviews)
			if(sc.getParent()!=null)
				sc.scrollTo(0, t);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if(!retained){
			getView().findViewById(R.id.fill).setBackgroundColor(Color.WHITE);
			// 2dp per minute makes each hour row 120dp tall.
			DP_PER_MINUTE = Converter.convertDpToPixel(2, getActivity());
			totalHeight = 0;
			
			where = where.replace("AND COALESCE(speaker_session.speakerid, '') LIKE '%'", "");
			
			String first = "";
			String last = "";
			
			// Earliest start, ignoring the all-zero placeholder date; LIMIT 1 means the list holds
			// 0 or 1 row.
			List<TCObject> sessionList = DB.getQueryFromDb(String.format("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid == '%1$s' %2$s AND startdate != '0000-00-00 00:00:00' ORDER BY datetime(startdate) LIMIT 1", eventid, where));
		
			if(sessionList.size() == 1){
				TCObject firstSession = sessionList.get(0);
				first = firstSession.get("startdate");
				// Truncates to the hour by replacing the trailing "mm:ss" with "00:00", so
				// 09:37:15 becomes 09:00:00.
				first = first.substring(0, first.length() - 5) + "00:00";
			}
			
			sessionList = DB.getQueryFromDb(String.format("SELECT * FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid == '%1$s' %2$s AND enddate != '0000-00-00 00:00:00' ORDER BY datetime(enddate) DESC LIMIT 1", eventid, where));
		
			if(sessionList.size() == 1){
				TCObject lastSession = sessionList.get(0);
				last = lastSession.get("enddate");
			}
			
			SimpleDateFormat from = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			SimpleDateFormat to = new SimpleDateFormat("HH", Locale.getDefault());
			try {
				// If either query found nothing, first or last is still empty, parse throws, and
				// the catch skips the hour grid and now marker; the location columns are still
				// built.
				Date start = from.parse(first);
				Date end = from.parse(last);
				
				
				Calendar calStart = Calendar.getInstance();
				calStart.setTime(start);
				
				// A copy of the start time, because calStart is advanced inside the loop.
				Calendar hardStart = Calendar.getInstance();
				hardStart.setTime(calStart.getTime());
				
				Calendar calEnd = Calendar.getInstance();
				calEnd.setTime(end);
				
				ViewGroup timeindicator = (ViewGroup)getView().findViewById(R.id.timeindicator);
				ViewGroup timelines = (ViewGroup)getView().findViewById(R.id.timelines);
				
				LayoutInflater li = LayoutInflater.from(getActivity());
				// Adds at least one row, then stops once the next hour is no longer before the
				// end. Start 09:00 and end 11:30 gives rows 09, 10 and 11, so totalHeight is 180
				// minutes times DP_PER_MINUTE.
				do{
					View v = li.inflate(R.layout.cell_eventtimeline_time, timeindicator, false);
					TextView time = (TextView) v.findViewById(R.id.time);
					time.setText(to.format(calStart.getTime()));
					timeindicator.addView(v);
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = DP_PER_MINUTE * 60;
					totalHeight += DP_PER_MINUTE * 60;
					v.setLayoutParams(params);
					
					View line = li.inflate(R.layout.time_line, timelines, false);
					params = line.getLayoutParams();
					params.height = DP_PER_MINUTE * 60;
					line.setLayoutParams(params);
					timelines.addView(line);
					
					calStart.add(Calendar.HOUR, 1);
				}while(calStart.getTimeInMillis() < calEnd.getTimeInMillis());
				
				timelines.scrollTo(0, activeScroll);
				timeindicator.scrollTo(0, activeScroll);
				
				// Runs after the scrollTo calls above, so the activeScroll it sets only reaches
				// the columns the pager creates later.
				setTimeOffset(hardStart);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			List<String> locations = new ArrayList<String>();
			HashMap<String, List<TCObject>> items = new HashMap<String, List<TCObject>>();
			
			// Distinct locations sorted without regard to case; eventid is bound while `where` is
			// appended as text.
			Cursor c = DB.getDatabase().rawQuery("SELECT DISTINCT location FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid = ? " + where + "ORDER BY location COLLATE NOCASE", new String[]{eventid});
			if(c.moveToFirst()){
				do{
					String location = c.getString(0);
					// The decoded text is both the page label and the map key, while the raw value
					// goes into the SQL with single quotes doubled.
					String decodedLocation = Html.fromHtml(location).toString();
					
					// In the query below the third format argument is "%s", so strftime still gets
					// its literal '%s' after String.format. margin counts minutes from the
					// truncated first hour, and GROUP BY collapses rows repeated by the speaker
					// join.
					locations.add(decodedLocation);
					
					// strftime('%s') gives epoch seconds, so duration and margin are in minutes
					List<TCObject> itemsOfLocation = DB.getQueryFromDb(
							String.format("SELECT sessions.*, ((strftime('%3$s', sessions.enddate) - strftime('%3$s', sessions.startdate)) / 60) AS duration, ((strftime('%3$s', sessions.startdate) - strftime('%3$s', '%1$s'))/ 60) AS margin FROM sessions LEFT JOIN speaker_session ON sessions.id == speaker_session.sessionid WHERE sessions.meeting = 0 AND sessions.eventid = ? AND location == '%2$s' %4$s GROUP BY sessions.id ORDER BY datetime(sessions.startdate)", first, location.replace("'", "''"), "%s", where), eventid
							);
					
					items.put(decodedLocation, itemsOfLocation);
				}while(c.moveToNext());
			}
			c.close();
			
			ViewPager viewpager = (ViewPager)getView().findViewById(R.id.viewpager);
			viewpager.setAdapter(new TimelineAdapter(getActivity(), locations, items));
		}
	}
	
	/**
	 * Compares only the day of the year and hides the marker on any other day. Otherwise, with
	 * start 09:00 and now 10:30, the offset is 90 minutes, so activeScroll becomes 90 *
	 * DP_PER_MINUTE.
	 */
	private void setTimeOffset(Calendar start){
		Calendar now = Calendar.getInstance();
		
		if(now.get(Calendar.DAY_OF_YEAR) != start.get(Calendar.DAY_OF_YEAR)){
			getView().findViewById(R.id.nowcontainer).setVisibility(View.GONE);
		}else{
			int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
			int startMin = start.get(Calendar.HOUR_OF_DAY) * 60 + start.get(Calendar.MINUTE);
			
			// Before the start, activeScroll keeps its value and the marker margin below goes
			// negative.
			if(startMin < nowMin){
				activeScroll = (nowMin - startMin) * DP_PER_MINUTE;
			}
			
			int tendp = Converter.convertDpToPixel(10, getActivity());
			
			// The marker is lifted 10dp above the exact minute position.
			int margin = (nowMin - startMin) * DP_PER_MINUTE - tendp;
			
			View nowView = getView().findViewById(R.id.now);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) nowView.getLayoutParams();
			params.topMargin = margin;
			nowView.setLayoutParams(params);
			
			View nowContainer = getView().findViewById(R.id.nowcontainer);
			params = (RelativeLayout.LayoutParams) nowContainer.getLayoutParams();
			params.height = totalHeight;
			nowContainer.setLayoutParams(params);
			
			SimpleDateFormat to = new SimpleDateFormat("HH:mm", Locale.getDefault());
			TextView curtime = (TextView) getView().findViewById(R.id.curtime);
			curtime.setText(to.format(now.getTime()));
		}
	}
	
	/**
	 * One page per location; the page index selects both the label and the session list from
	 * `items`.
	 */
	private class TimelineAdapter extends PagerAdapter{

		private LayoutInflater li;
		private List<String> locations;
		private HashMap<String, List<TCObject>> items;
		private String lang;
				
		public TimelineAdapter(Context context, List<String> locations, HashMap<String, List<TCObject>> items) {
			this.li = LayoutInflater.from(context);
			this.locations = locations;
			this.items = items;
			this.lang = User.getLanguage(context, Event.getInstance().getId());
		}
		
		@Override
		public int getCount() {
			return locations.size();
		}

		@Override
		public float getPageWidth(int position) {
			// Shows two columns per screen, or one full-width column when there is only one
			// location.
			return getCount()==1?1:0.5f;
		}
		
		@Override
		public void startUpdate(View container) {}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = li.inflate(R.layout.cell_eventtimeline, container, false);
			
			final TextView location = (TextView)v.findViewById(R.id.location);
			
			final ObservableVertScrollView scrollview = (ObservableVertScrollView) v.findViewById(R.id.scrollview);
			ViewGroup content  = (ViewGroup)v.findViewById(R.id.content);
			
			location.setText(locations.get(position));
			location.setTextColor(LO.getLo("titleBackgroundColor"));
			location.setBackgroundColor(Color.WHITE);
			
			// Deferred until after layout, when the column has its full height to scroll within.
			scrollview.post(new Runnable() {
			    @Override
			    public void run() {
			        scrollview.scrollTo(0, activeScroll);
			    }
			});	
			
			scrollview.setScrollChangeListener(EventTimelineFragment.this);
			scrollviews.add(scrollview);
			
			ViewGroup.LayoutParams cparams = content.getLayoutParams();
			// Same height as the hour grid so session cells line up with the hour rows.
			cparams.height = totalHeight;
			content.setLayoutParams(cparams);
			
			for(TCObject session : items.get(locations.get(position))){
				// Both values are minutes from the query. A 45-minute session starting 90 minutes
				// after the first hour gets top margin 90 * DP_PER_MINUTE and height 45 *
				// DP_PER_MINUTE.
				int duration = Integer.parseInt(session.get("duration", "0"));
				int margin = Integer.parseInt(session.get("margin", "0"));
				
				View cell = li.inflate(R.layout.cell_eventtimeline_session, content, false);
				
				TextView time = (TextView) cell.findViewById(R.id.time);
				TextView title = (TextView) cell.findViewById(R.id.title);
				TextView description = (TextView) cell.findViewById(R.id.description);
				
				View s = cell.findViewById(R.id.session);
				s.setOnClickListener(new SessionClick(session.get("id")));
				
				// Uses the first color metadata value for this session and adds "#" when it is
				// missing; with no value, the title background color is used.
				final List<TCObject> meta = DB.getListFromDb("metavalues", "parentType == 'session' AND type == 'color' AND parentId", session.get("id"));
				if(meta.size() > 0 && !meta.get(0).get("value", "").equals("")){
					String color =  meta.get(0).get("value");
					color = (color.startsWith("#")?color:"#" + color);
					cell.setBackgroundColor(Color.parseColor(color));
				}else{
					cell.setBackgroundColor(LO.getLo("titleBackgroundColor"));
				}
				
				// Times may use "h" as the separator, so it is turned into ":" before formatting
				// in the user's language.
				time.setText(Dateparser.toTime(getActivity(), session.get("starttime").replace("h", ":"), "HH:mm", lang) + " - " +  Dateparser.toTime(getActivity(), session.get("endtime").replace("h", ":"), "HH:mm", lang));
				time.setTextColor(LO.getLo("timelineTextColor"));
				title.setText(session.get("name"));
				title.setTextColor(LO.getLo("timelineTextColor"));
			
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cell.getLayoutParams();
				params.topMargin = DP_PER_MINUTE * margin;
				params.height = DP_PER_MINUTE * duration;
				cell.setLayoutParams(params);
				content.addView(cell);
			}

			container.addView(v);
			return v;
		}

		@Override
		public void destroyItem(View collection, int position, Object object) {
			// The column leaves the pager but stays in scrollviews; its null parent makes
			// onScrollChanged skip it.
			ViewGroup viewPager = (ViewGroup) collection;
	        View view = (View) object;
	        viewPager.removeView(view);
		}

		@Override
		public void finishUpdate(View container) {}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Parcelable saveState() {return null;}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {}
		
	}
	
	/**
	 * Holds one session's id and opens its detail screen, passing the id as the "id" extra.
	 */
	private class SessionClick implements View.OnClickListener{
		
		private String id;
		
		public SessionClick(String id) {
			this.id = id;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("id", id);
			
			Navigation.open(getActivity(), intent, Navigation.SESSION_DETAIL, Localization.getStringByName(getActivity(), "session_title_detail", R.string.detail));
		}
	}
	
}
