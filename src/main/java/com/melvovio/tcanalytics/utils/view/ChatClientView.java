/*
 * A chat panel inflated from view_chatclient. A websocket to chat_url acts only as a change
 * notifier, while messages are posted and fetched over HTTP from the messaging service. connect
 * must be called first, since onOpen, sending and loading all use the stored device and bundle
 * ids. When the socket opens the device id is announced and the history loaded; every incoming
 * text frame reloads the whole history. Each load is parsed on a worker thread and passed to the
 * UI thread, which replaces the list adapter. Detaching the view from its window disconnects the
 * socket.
 */
package com.melvovio.tcanalytics.utils.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melvovio.tcanalytics.R;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatClientView extends FrameLayout implements WebSocket.ConnectionHandler, View.OnClickListener{

	/**
	 * One connection per view instance, closed in onDetachedFromWindow.
	 */
	private WebSocketConnection connection = new WebSocketConnection();
	private EditText message;
	private ListView list;
	private String deviceid, bundleid;
	/**
	 * Set in send and cleared by the worker once its request finishes, so repeated taps start at
	 * most one send at a time.
	 */
	private boolean sending;


	public ChatClientView(Context context) {
		super(context);
		init();
	}		
	public ChatClientView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public ChatClientView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	private void init() {
		// Inflated with this view as root, so the layout's children become children of this
		// FrameLayout; the message, list and send ids must exist in that layout.
		LayoutInflater.from(getContext()).inflate(R.layout.view_chatclient, this);
		
		message = (EditText) findViewById(R.id.message);
		list = (ListView) findViewById(android.R.id.list);
		findViewById(R.id.send).setOnClickListener(this);
	}
	
	/**
	 * The ids are stored before connecting because onOpen and every later request read them; a
	 * WebSocketException is only printed, leaving the view without live updates.
	 */
	public void connect(String deviceid, String bundleid){
		this.deviceid = deviceid;
		this.bundleid = bundleid;
		try {
			connection.connect(getContext().getString(R.string.chat_url), this);
		} catch (WebSocketException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		connection.disconnect();
	}

	@Override
	public void onClick(View v) {
		send();		
	}
	
	public void send(){
		// Empty input is ignored, and a tap while a send is in flight is dropped rather than
		// queued.
		if(message.getText().length()>0){
			if(!sending){
				sending = true;
				new SendMessage().start();
			}
		}
	}

	@Override
	public void onBinaryMessage(byte[] payload) {
	}

	@Override
	public void onClose(int code, String reason) {
	}

	@Override
	public void onOpen() {
		// Identifies this device to the chat server as soon as the socket is open, then pulls the
		// existing history.
		connection.sendTextMessage("taptargetdeviceid="+deviceid);
		loadMessages();
	}

	@Override
	public void onRawTextMessage(byte[] payload) {
	}

	@Override
	public void onTextMessage(String payload) {
		// The payload itself is not used; any text frame just triggers a full reload over HTTP.
		loadMessages();
	}
	
	private class SendMessage extends Thread{
		public void run() {
			try {
				HttpPost post = new HttpPost(getContext().getString(R.string.api_url)+"0.1/messagingservice/sendToServer");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("bundle", bundleid));
				pairs.add(new BasicNameValuePair("from_deviceid", deviceid));
				pairs.add(new BasicNameValuePair("message", message.getText().toString()));
				post.setEntity(new UrlEncodedFormEntity(pairs,"UTF-8"));
				
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				// Only status 200 counts as success: the chat is reloaded and the input cleared on
				// the UI thread; any other result keeps the typed text.
				if(response.getStatusLine().getStatusCode() == 200){
					loadMessages();
					((Activity)getContext()).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							message.setText("");
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reset after both success and failure so the next send can start.
			sending = false;
			super.run();
		}
	}
	
	/**
	 * Replaces the adapter on every load rather than updating it; the scroll is posted so it runs
	 * after the list takes the new adapter, e.g. 5 messages selects position 4.
	 */
	private void setupList(List<Message> messages){
		final MessageAdapter adapter = new MessageAdapter(getContext(), messages);
		list.setAdapter(adapter);
		list.post(new Runnable() {
			
			@Override
			public void run() {
				list.setSelection(adapter.getCount()-1);
			}
		});
	}
	
	private class LoadMessages extends Thread{
		/**
		 * Filled on the worker thread and handed to the UI thread only after every entry is
		 * parsed.
		 */
		List<Message> messages = new ArrayList<Message>();
		public void run() {
			try {
				HttpPost post = new HttpPost(getContext().getString(R.string.api_url)+"0.1/messagingservice/getChatForDevice");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("bundle", bundleid));
				pairs.add(new BasicNameValuePair("deviceid", deviceid));
				
				post.setEntity(new UrlEncodedFormEntity(pairs,"UTF-8"));
				
				HttpClient client = new DefaultHttpClient();
				HttpResponse response = client.execute(post);
				if(response.getStatusLine().getStatusCode() == 200){
					String resp = EntityUtils.toString(response.getEntity());
					// Expects a JSON object with a messages array; a parse error is caught and the
					// shown list stays as it was.
					JSONArray mes = new JSONObject(resp).getJSONArray("messages");
					for(int i = 0, len = mes.length();i<len;i++)
						messages.add(new Message(mes.getJSONObject(i)));
					((Activity)getContext()).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							setupList(messages);							
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.run();
		}
	}
	
	private class MessageAdapter extends ArrayAdapter<Message>{

		private LayoutInflater li;

		public MessageAdapter(Context context, List<Message> objects) {
			super(context, 0, objects);
			li = LayoutInflater.from(context);
		}
		
		/**
		 * Every row is disabled, so messages cannot be selected or clicked.
		 */
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Message message = getItem(position);
			View v;
			// Picks the layout by sender and inflates a new row each call; convertView is not
			// reused because the two row layouts differ.
			if(message.fromServer)
				v = li.inflate(R.layout.cell_message_server, parent, false);
			else
				v = li.inflate(R.layout.cell_message_user, parent, false);
			
			TextView tvMessage = (TextView) v.findViewById(R.id.message);
			TextView tvTime = (TextView) v.findViewById(R.id.time);
			tvMessage.setText(message.message);
			tvTime.setText(message.time);
			return v;
		}
		
	}
	
	private class Message{
		public boolean fromServer;
		public String message, time;

		public Message(JSONObject jsonObject) throws JSONException {
			// A from_userid of "0" marks a server message; a missing key gives an empty string and
			// so counts as a user message.
			fromServer = jsonObject.optString("from_userid").equals("0");
			message = jsonObject.optString("message");
			time = jsonObject.optString("ctime");
		}


		
	}
	
	private void loadMessages(){
		new LoadMessages().start();
	}

}
