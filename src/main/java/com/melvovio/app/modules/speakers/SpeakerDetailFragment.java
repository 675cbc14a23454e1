/*
 * Fills the generic detail screen with one speaker's record: a header, the description text and
 * one row per linked session. Each row opens that session's detail screen.
 */
package com.melvovio.app.modules.speakers;

import android.view.View;

import com.melvovio.app.modules.blank.GeneralDetailFragment;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.globalequityorganization5855.R;

/** One speaker (Navigation.SPEAKER_DETAIL, extra id): photo, name, function and company, description and sessions. */
public class SpeakerDetailFragment extends GeneralDetailFragment {

	@Override
	protected void fill(View view) {
		TCObject speaker = load("speakers");
		setHeader(view, speaker.get("name"), join(", ", speaker.get("function"), speaker.get("company")), speaker.get("imageurl"));
		addText(view, speaker.get("description"));
		// Sessions are found through the speaker_session link table, earliest first by
		// DATETIME(startdate). A speaker without an id is bound as "".
		addRows(view, "SELECT sessions.id, sessions.name FROM sessions INNER JOIN speaker_session ON speaker_session.sessionid == sessions.id"
				+ " WHERE speaker_session.speakerid == ? ORDER BY DATETIME(sessions.startdate)",
				speaker.get("id", ""), R.drawable.icon_agenda, Navigation.SESSION_DETAIL);
	}
}
