package com.melvovio.app.modules.sessions;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.ModuleUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.globalequityorganization5855.R;

/**
 * One session (Navigation.SESSION_DETAIL, extra id): its name, day, time and place, description and speakers,
 * its place on the floor plan, the favourites cell and the items linked to it.
 */
public class SessionDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject session = load("sessions");
		String lang = User.getLanguage(getActivity(), session.get("eventid"));
		String day = session.get("date");
		if (day != null)
			day = Dateparser.toDate(getActivity(), day, "dd/MM/yyyy", lang);
		// times stored with an h separator (09h30) read as 09:30
		String time = Dateparser.toTime(getActivity(), session.get("starttime", "").replace("h", ":"), "HH:mm", lang) + " - "
				+ Dateparser.toTime(getActivity(), session.get("endtime", "").replace("h", ":"), "HH:mm", lang);
		setHeader(view, session.get("name"), join("\n", join(", ", day, time), session.get("location")), session.get("imageurl"));
		addText(view, session.get("description"));
		addRows(view, "SELECT speakers.id, speakers.name FROM speakers INNER JOIN speaker_session ON speaker_session.speakerid == speakers.id"
				+ " WHERE speaker_session.sessionid == ? ORDER BY speakers.order_value + 0, speakers.name",
				session.get("id", ""), R.drawable.icon_attendee, Navigation.SPEAKER_DETAIL);
		addFloorplan(view, "sessionid", "xpos", "ypos");
		addFavoriteAndLinks(view, ModuleUtil.TABLE_SESSIONS);
	}
}
