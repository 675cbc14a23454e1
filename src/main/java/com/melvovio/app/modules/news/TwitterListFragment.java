/*
 * Shows tweets fetched from the Twitter search URL stored in the social record for one type/typeid
 * pair, in a list that opens each tweet when tapped. newInstance keeps type and typeid in the
 * arguments, and the background task reads them to find the URL. The task parses the JSON
 * results on a worker thread, hands each tweet to the UI thread through publishProgress, and
 * toggles the loading view around the run. The inflated view is kept across view recreation, and a
 * kept view skips reloading.
 */
package com.melvovio.app.modules.news;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterListFragment extends ListFragment {
	
	private boolean retained;
	private String type;
	private String typeid;
	private View v;

	public static TwitterListFragment newInstance(String type, String typeid){
		TwitterListFragment fr = new TwitterListFragment();
		Bundle b = new Bundle();
		b.putString("type", type);
		b.putString("typeid", typeid);
		fr.setArguments(b);
		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Check.inflateView decides whether a new view is needed; otherwise the earlier view is
		// detached from its parent and marked retained.
		if(Check.inflateView(v)){
		
			v = inflater.inflate(R.layout.listview, container, false);
			
		}else{
			((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Loading starts only for a new view whose loading indicator is hidden; onPreExecute shows
		// it and onPostExecute hides it, so a run in progress keeps another from starting.
		if(retained==false&&v.findViewById(R.id.loading).getVisibility() == View.GONE){
			type = getArguments().getString("type");
			typeid = getArguments().getString("typeid");
			new parseTwitterTask().execute();
		}
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long lid) {
		TCListObject2 tlo = (TCListObject2) l.getAdapter().getItem(position);
		String id = tlo.id;
		// The author name stored under the text id during parsing, together with the tweet id,
		// builds a twitter.com path of the form name/status/id.
		String name = tlo.params.get(R.id.text);
		
		// With the Twitter app installed the intent is pinned to its package; otherwise any app
		// that handles the URL may open it.
		if(isPackageInstalled("com.twitter.android", getActivity())){
		    Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setPackage("com.twitter.android");
		    i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", name, id)));
		    startActivity(i);
		}else{
			Intent i = new Intent(Intent.ACTION_VIEW);
		    i.setData(Uri.parse(String.format("https://twitter.com/%1$s/status/%2$s", name, id)));
		    startActivity(i);
		}
	}
	
	/**
	 * Reports installation by whether getPackageInfo throws NameNotFoundException.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
	    boolean b=true;
	    PackageManager packageManager = context.getPackageManager();
	    try {
	        packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	    } catch (PackageManager.NameNotFoundException e) {
	        b=false;
	    }
	    return b;
	}
	
	private class parseTwitterTask extends AsyncTask<Void, TCListObject2, List<TCListObject2>> {

		List<TCListObject2> list;
		TCListObject2.TCListObjectAdapter2 adapter;
		boolean newAdapter = true;
		
		@Override
		protected void onPreExecute() {
			// SETS UP THE LIST TO SHOW ALL THE TWEETS
			list = new ArrayList<TCListObject2>();
			// An adapter wrapping the new list is created only when the fragment has none yet; in
			// that case newAdapter becomes false and onProgressUpdate notifies it after each add.
			if(getListAdapter()==null){
				newAdapter = false;
				adapter = new TCListObject2.TCListObjectAdapter2(getActivity(), list);
				setListAdapter(adapter);
			}
			v.findViewById(R.id.loading).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}
		
		@Override
		protected List<TCListObject2> doInBackground(Void... params) {
			
			try {
				String url = DB.getFirstObject("social", type, typeid).get("twittersearchurl");
				
				// The response must parse as a JSON object; without a results key the empty list
				// is returned, and any request or parse error is printed and also ends in
				// returning list.
				String json = Internet.request(url, null, getActivity());
				final JSONObject jo = new JSONObject(json);
				if(!jo.has("results")) return list;
				JSONArray ar = jo.getJSONArray("results");
				
				for (int i = 0; i < ar.length(); i++) {
					// A result missing id, profile_image_url, text, from_user or created_at throws
					// here and is skipped silently while the loop goes on.
					try {
						TCListObject2 tweet = new TCListObject2();
						JSONObject jobj	= (JSONObject) ar.get(i);
						tweet.id		= jobj.getString("id");
						tweet.img		= jobj.getString("profile_image_url");
						
						String text		= jobj.getString("text");
						// Html.fromHtml decodes markup and entities so the cell shows plain text.
						text			= Html.fromHtml(text).toString();
						tweet.params.put(R.id.sub2, text);
						
						String name		= jobj.getString("from_user");
						name			= Html.fromHtml(name).toString();
						tweet.params.put(R.id.text, name);
						
						
						String time = jobj.getString("created_at");
						tweet.params.put(R.id.sub1, Converter.timeToTimeAgo(time));
						
						// The Date parse can fail on its own; the tweet is still published with
						// its time left unset.
						try {
							tweet.time = new Date(time);
						} catch (Exception e) {
							e.printStackTrace();
						}
						tweet.celLayout = R.layout.cell_twitobject;
						
						// Tweets reach the UI thread one at a time, since list and adapter are
						// only changed in onProgressUpdate.
						publishProgress(tweet);
					} catch (Exception e) {
						
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}
		
		@Override
		protected void onProgressUpdate(TCListObject2... values) {
			// Each published tweet is appended in the order of the JSON results array.
			list.add(values[0]);
			if(!newAdapter) adapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
		
		@Override
		protected void onPostExecute(List<TCListObject2> result) {
			// The spinner is hidden whether or not any tweet was parsed; the returned list itself
			// is not used.
			v.findViewById(R.id.loading).setVisibility(View.GONE);
			super.onPostExecute(result);
		}
	}

	
}
