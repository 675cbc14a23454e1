package com.melvovio.app.modules.info;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.Dateparser;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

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
		if (date == null)
			return null;
		try {
			return Dateparser.toDate(getActivity(), new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date), User.getLanguage(getActivity(), tco.get("id")));
		} catch (ParseException e) {
			return date;
		}
	}
}
