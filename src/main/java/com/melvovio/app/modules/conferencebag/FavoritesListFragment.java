/*
 * Shows a user's saved items (conference bag or personal program) as a list, opens the matching
 * detail screen on tap and removes an item after a confirmed long press. The adapter, item Type
 * and BagType are set once by newInstance and then read by every lifecycle and click handler, so
 * the fragment must be built through newInstance. Conference-bag removals mark the "personal" row
 * as deleted and unsynced, then trigger a bag sync. Personal-program removals delete the
 * "persprog" row and call PersonalProgramSync. Both paths then drop the item from the shared
 * adapter so the list updates at once.
 */
package com.melvovio.app.modules.conferencebag;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.PersonalProgramSync;
import com.melvovio.app.utils.TCListObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

public class FavoritesListFragment extends ListFragment implements
		AdapterView.OnItemLongClickListener {
	private Type type;
	private BagType bagtype;
	private View v;
	private TCListObject.TCListObjectAdapter adapter;

	/**
	 * The three values go straight into fields rather than an arguments bundle; everything later
	 * in the fragment reads them from there.
	 */
	public static FavoritesListFragment newInstance(TCListObject.TCListObjectAdapter adapter,
			Type type, BagType bagType) {
		FavoritesListFragment fr = new FavoritesListFragment();
		fr.adapter = adapter;
		fr.type = type;
		fr.bagtype = bagType;

		return fr;
	}

	public enum Type {
		Session, Exhibitor, Attendee, Catalog, Other
	}

	public enum BagType {
		Confbag, Personal
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// When Check.inflateView(v) is true a fresh layout is inflated; otherwise the kept view is
		// detached from its old parent first, because Android will not add a view that still has a
		// parent.
		if (Check.inflateView(v))
			v = inflater.inflate(R.layout.listview, container, false);
		else
			((ViewGroup) v.getParent()).removeView(v);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The long-click listener is attached here rather than in onCreateView because getListView
		// needs the view to be created.
		setListAdapter(adapter);

		getListView().setOnItemLongClickListener(this);

		// A null adapter is treated like an empty one, so the empty state still shows when no list
		// was passed in.
		if (adapter == null || adapter.getCount() == 0) {
			getView().findViewById(R.id.emptycontainer).setVisibility(
					View.VISIBLE);
			final ImageView image = (ImageView) v.findViewById(R.id.emptyimg);
			// The placeholder image depends on which bag is shown, while the message text below is
			// the same for both.
			image.setImageResource(bagtype == BagType.Confbag ? R.drawable.empty_conf_bag : R.drawable.empty_pers_prog);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image
					.getLayoutParams();
			// The image is forced to 200 dp square, converted to pixels for the current screen
			// density.
			params.height = Converter.convertDpToPixel(200, getActivity());
			params.width = Converter.convertDpToPixel(200, getActivity());
			image.setLayoutParams(params);
			((TextView) v.findViewById(R.id.empty)).setText(Localization.getStringByName(getActivity(),
					"favorites_alert_message_add_content",
					R.string.confbagdescription));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long rowId) {
		final Object obj = l.getItemAtPosition(position);
		if (obj instanceof TCListObject) {
			final String id = ((TCListObject) obj).getId();
			final Intent intent = new Intent();

			// Each type opens its own detail screen with the row id under "id". Other is the
			// exception: it looks up the "personal" row by id and opens its "extra" value as a URL
			// in a web view, titled with the item's text.
			switch (type) {
			case Session:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent,
						Navigation.SESSION_DETAIL, Localization.getStringByName(
								getActivity(), "session_title_detail",
								R.string.detail));
				break;
			case Exhibitor:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent,
						Navigation.EXHIBITOR_DETAIL,
						Localization.getStringByName(getActivity(),
								"exhibitor_title_detail", R.string.detail));
				break;
			case Attendee:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent,
						Navigation.ATTENDEE_DETAIL,
						Localization.getStringByName(getActivity(),
								"attendee_title_detail", R.string.detail));
				break;
			case Catalog:
				intent.putExtra("id", id);
				Navigation.open(getActivity(), intent, Navigation.CATALOG_DETAIL,
						Localization.getStringByName(getActivity(),
								"catalog_title_detail", R.string.detail));
				break;
			case Other:
				final TCObject personal = DB.getFirstObject("personal", "id", id);
				intent.putExtra("url", personal.get("extra"));
				Navigation.open(getActivity(), intent, Navigation.WEBVIEW,
						((TCListObject) obj).getText());
				break;

			}

		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		final Object obj = parent.getItemAtPosition(position);
		if (obj instanceof TCListObject) {

			/* 
			 * If the personal program is readonly, don't allow long click
			 */
			if (bagtype == BagType.Personal && type == Type.Session) {
				// The read-only flag is looked up per event in "personalsettings", with "0" as the
				// default when the key is absent. Returning false leaves the press unhandled and
				// shows no dialog.
				final String eventid = Event.getInstance().getId();
				final TCObject settings = DB.getFirstObject("personalsettings", "eventid", eventid);
				if(settings.get("myagendareadonly", "0").equals("1")) return false;
			}
			
			final AlertDialog.Builder ab = new AlertDialog.Builder(
					getActivity());
			ab.setMessage(Localization.getStringByName(
							getActivity(),
							"favorites_alert_message_are_you_sure_delete",
							R.string.are_you_sure_to_delete_selected_items))
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {

									// Delete it from ConferenceBag
									if (bagtype == BagType.Confbag) {

										// Rows are flagged rather than deleted, so the sync below
										// can still send the removal.
										final ContentValues cv = new ContentValues();
										cv.put("deleted", "1");
										cv.put("synced", "0");
										// Other items are matched on the row's own id. Every other
										// type is matched on tableid plus table_value; for an
										// Exhibitor, for example, table_value is "exhibitors".
										if (type == Type.Other) {
											DB.update("personal", cv,
													("type == 'confbag' AND id == "
															+ DatabaseUtils.sqlEscapeString(((TCListObject) obj)
																	.getId())));
										} else {
											DB.update("personal", cv,
													("type == 'confbag' AND tableid == "
															+ DatabaseUtils.sqlEscapeString(((TCListObject) obj)
																	.getId())
															+ " AND table_value == "
															+ DatabaseUtils.sqlEscapeString(getTableName(type))));
										}

										// Sync the conference bag
										Internet.synchConferencebag(
												getActivity(), null);

									}
									// Delete it from My Program
									else {

										// The column name is built from the type name, e.g.
										// Session gives "sessionid". Exhibitor is special-cased to
										// "exhibitorsid". PersonalProgramSync below still receives
										// the plain lowercase name, such as "exhibitor".
										String table = type.toString()
												.toLowerCase();
										if (table.equals("exhibitor")) {
											table = "exhibitors";
										}
										DB.remove("persprog", table + "id",
												((TCListObject) obj).getId());

										// Also remove it from the synced personal program
										PersonalProgramSync.remove(
												getActivity(), Event
														.getInstance().getId(),
												type.toString().toLowerCase(),
												((TCListObject) obj).getId());

									}

									// And finally remove it from the local adapter
									adapter.remove(obj);
									// adapter.remove only changes the data, so the list has to be
									// told to redraw.
									adapter.notifyDataSetChanged();
								}
							}).setNegativeButton(android.R.string.no, null)
					.show();

		}
		return true;
	}

	/**
	 * Maps a Type to the table_value stored in conference-bag rows; note that Catalog maps to the
	 * singular "catalog".
	 */
	private String getTableName(Type type) {
		final String output;
		switch (type) {
		case Session:
			output = "sessions";
			break;
		case Exhibitor:
			output = "exhibitors";
			break;
		case Attendee:
			output = "attendees";
			break;
		case Catalog:
			output = "catalog";
			break;
		case Other:
			output = "other";
			break;
		// Every enum constant is already handled, but Java does not treat an enum switch as
		// complete, so this default branch is needed for the final output to be definitely
		// assigned.
		default:
			output = type.toString();
			break;
		}
		return output;
	}
	

}
