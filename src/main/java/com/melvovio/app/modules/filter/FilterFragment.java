/*
 * Shows the given strings as a multiple-choice list and returns the ticked ones to the caller
 * through the activity result. onActivityCreated fills the list and restores the ticks. The OK
 * menu item reads them back in list order and finishes the activity.
 */
package com.melvovio.app.modules.filter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.melvovio.app.BaseFragment;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;

/**
 * Ticks among the choices given in the extra "null", the current ones (extra checkeditems)
 * ticked at the start. OK returns the ticked choices under RESULTS, or null (no filter) when none
 * is ticked.
 */
public class FilterFragment extends BaseFragment {

	/**
	 * Extra key for the result; callers read the chosen strings under this name.
	 */
	public static String RESULTS = "results";
	/**
	 * Menu item id that onOptionsItemSelected checks; other items go to the superclass.
	 */
	private final int DONE = 1;
	private ListView list;
	private ArrayList<String> choices;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new view is inflated each time, so the ticks are set again in onActivityCreated.
		v = inflater.inflate(R.layout.listview, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		choices = getArguments().getStringArrayList("null");
		ArrayList<String> checked = getArguments().getStringArrayList("checkeditems");
		list = (ListView) v.findViewById(android.R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, choices));
		// A choice is ticked only when checkeditems holds an equal string. With no checkeditems
		// extra, nothing is ticked.
		for (int i = 0; i < choices.size(); i++)
			list.setItemChecked(i, checked != null && checked.contains(choices.get(i)));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, DONE, 0, android.R.string.ok).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != DONE)
			return super.onOptionsItemSelected(item);
		ArrayList<String> results = new ArrayList<String>();
		// Positions that were never ticked read as false, so the loop over all choices keeps the
		// chosen ones in list order.
		SparseBooleanArray ticked = list.getCheckedItemPositions();
		for (int i = 0; i < choices.size(); i++)
			if (ticked.get(i))
				results.add(choices.get(i));
		Intent data = new Intent();
		data.putStringArrayListExtra(RESULTS, results.isEmpty() ? null : results);
		setResult(Activity.RESULT_OK, data);
		// Finishes the hosting activity directly, so the result set just above goes back with it.
		getActivity().finish();
		return true;
	}
}
