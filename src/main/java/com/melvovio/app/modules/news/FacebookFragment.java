/*
 * Shows a social feed fetched from the server's "getFacebook" call as a list of cards, and opens a
 * post's link in the in-app web view when it is tapped. A background task builds the request,
 * parses each post by its type into a TCListObject2 with a matching cell layout, and hands each
 * post to the UI thread one at a time. The inflated view is kept in a field and reused on later
 * onCreateView calls; the retained flag and the loading indicator's visibility decide whether a
 * new load starts. Instances must come from newInstance, because type and typeid are only set
 * there.
 */
package com.melvovio.app.modules.news;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Check;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCListObject2;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * type selects venue or event requests, and typeid is the id sent with them and passed to the
 * language lookup.
 */
public class FacebookFragment extends ListFragment {
	
	private String type,typeid;
	private View v;
	private boolean retained;
	/**
	 * The values are stored on plain fields, not in the fragment arguments, so they are only
	 * present on instances built here.
	 */
	public static FacebookFragment newInstance(String type,String typeid) {
		FacebookFragment fr = new FacebookFragment();
		fr.type = type;
		fr.typeid = typeid;
		return fr;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A fresh layout is inflated only when Check.inflateView(v) says so; otherwise the kept
		// view is detached from its old parent, since a view can have only one parent, and marked
		// retained so no second load starts.
		if(Check.inflateView(v)) v = inflater.inflate(R.layout.listview_social, container,false);
		else {
			((ViewGroup)v.getParent()).removeView(v);
			retained = true;
		}
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Loads only for a newly inflated view whose loading indicator is hidden; onPreExecute
		// shows the indicator and onPostExecute hides it, so a visible indicator means a load is
		// already running.
		if(!retained && v.findViewById(R.id.loading).getVisibility() == View.GONE)
		new parseFacebookTask().execute();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Each post's id holds its "link" value, or null when the post had none, in which case
		// tapping does nothing.
		TCListObject2 tco = (TCListObject2) l.getAdapter().getItem(position);
		
		String title;
		TextView text = (TextView) v.findViewById(R.id.text);
		if(l.getAdapter().getCount() > 0) title = getString(R.string.app_name);
		else{
			if(text != null) title = text.getText().toString();
		}
		String url = tco.id;
		if(url != null){
			Intent intent = new Intent();
			intent.putExtra("url", url);
			// Opens the web view screen with the link under the "url" extra, titled by the
			// localized "news_title_detail" string with R.string.detail as fallback.
			Navigation.open(getActivity(),intent,Navigation.WEBVIEW,Localization.getStringByName(getActivity(), "news_title_detail", R.string.detail));
		}		
	}

	/**
	 * Builds the request in the background and streams each parsed post to the UI thread through
	 * publishProgress, so cards appear as they are parsed.
	 */
	private class parseFacebookTask extends AsyncTask<Void,TCListObject2,List<TCListObject2>>{

		List<TCListObject2> list;
		
		/**
		 * Stays true when an adapter already existed before this run; the posts then build up
		 * unseen and a new adapter replaces the old one in onPostExecute. It is set to false when
		 * onPreExecute creates the adapter, which then refreshes after every post.
		 */
		boolean newAdapter = true;
		
		TCListObject2.TCListObjectAdapter2 adapter;
		
		@Override
		protected void onPreExecute() {
			list = new ArrayList<TCListObject2>();
			if(getListAdapter() == null){
				newAdapter = false;
				adapter = new TCListObject2.TCListObjectAdapter2(getActivity(), list);
				setListAdapter(adapter);
			}
			
			v.findViewById(R.id.loading).setVisibility(View.VISIBLE);			
			super.onPreExecute();
		}

		@SuppressWarnings("deprecation")
		@Override
		protected List<TCListObject2> doInBackground(Void... params) {
			List<NameValuePair> postparams = new ArrayList<NameValuePair>();
			// App.typeid "5" overrides the fragment's own type and asks for the app-wide feed
			// under App.id; otherwise "venueid" gives a venue request and any other type an event
			// request.
			if(App.typeid.equals("5")){
				postparams.add(new BasicNameValuePair("type", "app"));
				postparams.add(new BasicNameValuePair("id", App.id));
			}
			else if(type.equals("venueid")){
				postparams.add(new BasicNameValuePair("type", "venue"));
				postparams.add(new BasicNameValuePair("id", typeid));
			}else {
				postparams.add(new BasicNameValuePair("type", "event"));
				postparams.add(new BasicNameValuePair("id", typeid));
			}
			postparams.add(new BasicNameValuePair("lang", User.getLanguage(getActivity(), typeid)));
			
			try {
				// The response holds the feed as a JSON string under object "0", key "json", so it
				// is parsed a second time to reach the posts.
				JSONObject call = new JSONObject(Internet.request("getFacebook",postparams,getActivity()));
				JSONObject jo = new JSONObject(call.getJSONObject("0").getString("json"));
				URLEncoder.encode(call.getString("hash"),"UTF-8");
				if(jo.has("data")){
					JSONArray ar = jo.getJSONArray("data");
					for (int i = 0, len = ar.length(); i < len; i++) {
						// Each post has its own try, so one bad post, for example missing "type"
						// or "from", is skipped and the loop carries on with the rest.
						try {
							JSONObject o = ar.getJSONObject(i);	
							TCListObject2 post = new TCListObject2();
							String type = o.getString("type");
							if(o.has("link")) post.id = o.getString("link");
							else post.id = null;
							
							if(o.has("created_time")){
								// The Z pattern reads a numeric zone offset such as +0000 at the
								// end of created_time; a parse failure drops the whole post.
								SimpleDateFormat format =   new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ",Locale.getDefault()	);
								Date parsed = format.parse(o.getString("created_time")); 
								post.time = parsed;
								post.params.put(R.id.timeago, Converter.dateToTimeAgo(parsed));
							}
							
							// Every branch needs a "from" object; a photo also needs
							// "full_picture" and a video needs "source", and a missing required
							// key drops that post. Types other than the four named use the event
							// layout.
							if(type.equals("photo")){
								post.celLayout = R.layout.cell_fbphoto;
								post.imgs.put(R.id.img, o.getString("full_picture"));
								JSONObject user = o.getJSONObject("from");
								if(user.has("id")) post.img = "https://graph.facebook.com/" + user.getString("id") + "/picture";
								if(user.has("name")) post.params.put(R.id.text, user.getString("name"));
								if(o.has("message")) post.params.put(R.id.message, o.getString("message"));
								else if(o.has("story")) post.params.put(R.id.message, o.getString("story"));
							} else if(type.equals("link")){
								post.celLayout = R.layout.cell_fblink;
								JSONObject user = o.getJSONObject("from");
								if(user.has("id")) post.img = "https://graph.facebook.com/" + user.getString("id") + "/picture";
								if(user.has("name")) post.params.put(R.id.text, user.getString("name"));
								if(o.has("picture")) post.imgs.put(R.id.img, o.getString("picture"));
								if(o.has("name"))  post.params.put(R.id.name, o.getString("name"));
								if(o.has("description")) post.params.put(R.id.description, o.getString("description"));							
							} else if(type.equals("video")){
								post.celLayout = R.layout.cell_fbvideo;
								JSONObject user = o.getJSONObject("from");
								if(user.has("id")) post.img = "https://graph.facebook.com/" + user.getString("id") + "/picture";
								if(user.has("name")) post.params.put(R.id.text, user.getString("name"));
								if(o.has("name"))  post.params.put(R.id.name, o.getString("name"));
								if(o.has("description")) post.params.put(R.id.description, o.getString("description"));							
								post.html = o.getString("source");
							} else if(type.equals("status")){
								post.celLayout = R.layout.cell_fbstatus;
								JSONObject user = o.getJSONObject("from");
								if(user.has("id")) post.img = "https://graph.facebook.com/" + user.getString("id") + "/picture";
								if(user.has("name")) post.params.put(R.id.text, user.getString("name"));
								if(o.has("message")) post.params.put(R.id.description, o.getString("message"));							
							}else {
								post.celLayout = R.layout.cell_fbevent;
								JSONObject user = o.getJSONObject("from");
								if(user.has("id")) post.img = "https://graph.facebook.com/" + user.getString("id") + "/picture";
								if(user.has("name")) post.params.put(R.id.text, user.getString("name"));
								if(o.has("picture")) post.imgs.put(R.id.img, o.getString("picture"));
								if(o.has("name"))  post.params.put(R.id.name, o.getString("name"));
								if(o.has("story")) post.params.put(R.id.description, o.getString("story"));							
							}
							
							// Only posts whose layout is nonzero are published.
							if(post.celLayout != 0) publishProgress(post);

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}				
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			
			// The list is filled only by onProgressUpdate on the UI thread; this thread adds
			// nothing to it itself.
			return list;
		}
	
		
		
		@Override
		protected void onProgressUpdate(TCListObject2... values) {
			// publishProgress is called with a single post each time, so only values[0] is read.
			list.add(values[0]);
			if(!newAdapter) adapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}
		

		@Override
		protected void onPostExecute(List<TCListObject2> result) {
			v.findViewById(R.id.loading).setVisibility(View.GONE);
			if(newAdapter){
				adapter = new TCListObject2.TCListObjectAdapter2(getActivity(), list);
				setListAdapter(adapter);
			}
			super.onPostExecute(result);
		}
		
		

	}
	
}
