package com.melvovio.app.modules.info;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;

/** The event's information (Navigation.INFO_EVENT, extra id: the event): logo, name, dates, description and contacts. */
public class EventInfoFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject event = load("events");
		setHeader(view, event.get("name"), join(" - ", date(event.get("datefrom")), date(event.get("dateto"))), event.get("imageurl"));
		addText(view, event.get("description"));
		addAction(view, CALL, event.get("phonenr"));
		addAction(view, MAIL, event.get("email"));
		addAction(view, WEB, event.get("website"));
		addAction(view, WEB, event.get("ticketlink"));
	}

	/** A yyyy-MM-dd date in the event's language, as it is when it reads otherwise. */
	private String date(String date) {
		return date == null ? null : Dateparser.toDate(getActivity(), date, "yyyy-MM-dd", User.getLanguage(getActivity(), tco.get("id")));
	}
}
