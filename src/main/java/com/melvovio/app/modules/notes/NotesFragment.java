/*
 * Fills the list from local table note right away. It fills it again on the UI thread when
 * NotesSync.get reports completion, so stored notes show before the download ends. Each row keeps
 * the note's id, which the long-press handler uses to find the row to delete. The send action goes
 * through EmailDialog first when no address is stored, and both paths end in sendNotes.
 */
package com.melvovio.app.modules.notes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.BaseListFragment;
import com.melvovio.app.modules.conferencebag.util.EmailDialog;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's notes (Navigation.NOTES_LIST, table note), brought down with NotesSync.get when the screen
 * opens. A long press removes a note here and on the server; the send action mails them all to the
 * user's e-mail address, which EmailDialog asks for when none is stored.
 */
public class NotesFragment extends BaseListFragment implements AdapterView.OnItemLongClickListener {

	/**
	 * Menu id of the send action, matched in onOptionsItemSelected.
	 */
	private final int SEND = 587;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The listener is set before the list is filled, so long presses work from the first
		// render.
		getListView().setOnItemLongClickListener(this);
		setupList();
		NotesSync.get(getActivity(), UserModule.getUserId(getActivity()), new NotesSync.GetNotesListener() {
			@Override
			public void onComplete() {
				// The callback may come after the fragment has left its activity; act is then null
				// and the refresh is skipped. Otherwise setupList is posted with runOnUiThread
				// because it touches views.
				Activity act = getActivity();
				if (act != null) {
					act.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setupList();
						}
					});
				}
			}
		});
	}

	private void setupList() {
		// getView is null before the view exists or after it is destroyed, and then there is
		// nothing to fill.
		if (getView() == null) return;
		List<Object> items = new ArrayList<Object>();
		// "id + 0" sorts numerically, so note 10 comes after note 9 rather than after note 1.
		for (TCObject note : DB.getQueryFromDb("SELECT * FROM note ORDER BY id + 0")) {
			// The note's id goes into the list object so a long press can find the row again.
			items.add(new TCListObject(note.get("id"), note.get("title"), note.get("text"), null, null));
		}
		setListAdapter(new TCListObject.TCListObjectAdapter(getActivity(), items));

		// The empty container shows only when there are no notes, with its image hidden and only
		// the text shown.
		getView().findViewById(R.id.emptycontainer).setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
		getView().findViewById(R.id.emptyimg).setVisibility(View.GONE);
		((TextView) getView().findViewById(R.id.empty)).setText(getString(R.string.no_items));
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The note is looked up when pressed, before the dialog opens, and held by the listener
		// until the user confirms.
		final TCObject note = DB.getFirstObject("note", "id", ((TCListObject) parent.getItemAtPosition(position)).getId());
		new AlertDialog.Builder(getActivity())
				.setMessage(Localization.getStringByName(getActivity(), "favorites_alert_message_are_you_sure_delete", R.string.are_you_sure_to_delete_selected_items))
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The local row is removed first, then the server is told with the full
						// row object, then the list is rebuilt so the row disappears at once.
						DB.remove("note", "id", note.get("id"));
						NotesSync.remove(getActivity(), note);
						setupList();
					}
				}).setNegativeButton(android.R.string.no, null).show();
		// Returning true consumes the long press, so no normal item click follows.
		return true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, SEND, 0, getString(R.string.send_now)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == SEND) {
			// An empty address means none is stored; the notes go out from the dialog's onFinish.
			if (EmailDialog.getEmail(getActivity()).isEmpty()) {
				new EmailDialog(getActivity(), new EmailDialog.EmailDialogListener() {
					@Override
					public void onFinish() {
						sendNotes();
					}
				}, "general_alert_label_need_email_confbag").show();
			} else {
				sendNotes();
			}
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendNotes() {
		NotesSync.sendNotes(getActivity());
		// The address is read after sending, so the toast shows the one just entered in the
		// dialog.
		Toast.makeText(getActivity(), getString(R.string.notes_sending, EmailDialog.getEmail(getActivity())), Toast.LENGTH_LONG).show();
	}
}
