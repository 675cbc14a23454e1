/*
 * Sends meeting-request actions to the server off the main thread and reports the outcome to a
 * listener on the UI thread. The public static methods only start a StatusThread, which confirms
 * or declines, or a CreateThread, which creates a new request. Each thread builds form parameters,
 * calls Internet.request and reads the JSON reply. A status of "200" leads to onComplete, any
 * other status leads to onError with the server's error text, and an exception leads to onError
 * with a generic localized message. Exactly one callback is posted per call through
 * Activity.runOnUiThread, so listener code may touch views directly.
 */
package com.melvovio.app.modules.meeting.util;

import android.app.Activity;

import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.usermodule.UserModule;
import com.melvovio.globalequityorganization5855.R;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class MeetingRequestRequest {
	
	/**
	 * Endpoint paths passed to Internet.request; StatusThread chooses between confirm and decline
	 * based on isAccept.
	 */
	private static final String MEETING_ACCEPT = "meeting/confirm";
	private static final String MEETING_DECLINE = "meeting/decline";
	private static final String MEETING_CREATE = "meeting/create";
	
	/**
	 * Interface implemented to perform different callbacks.
	 */
	public interface MeetingRequestRequestListener {
		/**
		 * Called when the request has completed successfully.
		 */
		public void onComplete();
		
		/**
		 * Called when something went wrong during execution
		 * @param error The error message
		 */
		public void onError(String error);
	}
	
	/**
	 * Sets the status of a certain meeting request
	 * @param act The activity used to perform runOnUiThread
	 * @param listener The listener for callbacks
	 * @param meetingid The meetingrequest to change
	 * @param isAccept If true, sets the status to accepted, if false to declined
	 * @param comment An optional comment on the status
	 */
	public static void setStatus(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept, String comment) {
		// Returns at once; the outcome is delivered only through the listener.
		new StatusThread(act, listener, meetingid, isAccept, comment).start();
	}

	/**
	 * Sets the status of a certain meeting request
	 * @param act The activity used to perform runOnUiThread
	 * @param listener The listener for callbacks
	 * @param meetingid The meetingrequest to change
	 * @param isAccept If true, sets the status to accepted, if false to declined
	 */
	public static void setStatus(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept) {
		// Behaves like the five-argument form with a null comment, so no message parameter is
		// sent.
		new StatusThread(act, listener, meetingid, isAccept, null).start();
	}
	
	/**
	 * Creates a new meeting request 
	 * @param act The activity used to perform runOnUiThread
	 * @param listener The listener for callbacks
	 * @param eventid The id of the event
	 * @param title The title of the meetingrequest
	 * @param message An optional message
	 * @param starttime The start time of the meeting
	 * @param endtime The end time of the meeting
	 * @param location The location of the meeting
	 * @param invitees A comma-seperated string with the id's of the invited attendees
	 */
	public static void create(Activity act, MeetingRequestRequestListener listener, String eventid, String title, String message, String starttime, String endtime, String location, String invitees) {
		// All fields are posted as given; unlike the status call, message is included even when it
		// is empty.
		new CreateThread(act, listener, eventid, title, message, starttime, endtime, location, invitees).start();
	}
	
	/**
	 * Keeps the request arguments so that run() can use them on the worker thread.
	 */
	private static class StatusThread extends Thread {
		
		private Activity act;
		private MeetingRequestRequestListener listener;
		private String meetingid;
		private boolean isAccept;
		private String comment;

		/**
		 * Constructor for the thread class
		 * @param act The activity used to perform runOnUiThread
		 * @param listener The listener for callbacks
		 * @param meetingid The meetingrequest to change
		 * @param isAccept If true, sets the status to accepted, if false to declined
		 * @param comment An optional comment on the status
		 */
		public StatusThread(Activity act, MeetingRequestRequestListener listener, String meetingid, boolean isAccept, String comment) {
			this.act = act;
			this.listener = listener;
			this.meetingid = meetingid;
			this.isAccept = isAccept;
			this.comment = comment;
		}
		
		@Override
		public void run() {
			super.run();
			
			// Request the status-update to the server
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("meetingid", meetingid));
			parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));
			// A null comment and an empty comment both leave the message parameter out.
			if (comment != null && !comment.isEmpty()) {
				parameters.add(new BasicNameValuePair("message", comment));
			}
			String response = Internet.request(isAccept ? MEETING_ACCEPT : MEETING_DECLINE, parameters, act);
			
			try {
				// Parse the response
				final JSONObject json = new JSONObject(response);
				// getString also turns a numeric 200 into "200", so the status passes whether it
				// is sent as text or as a number.
				if (json.getString("status").equals("200")) {
					// If everything seems to be OK, we execute onComplete
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listener.onComplete();
						}
					});
				} else {
					// Otherwise we report the error
					final String error = json.getString("error");
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(error);
						}
					});
				}
			} catch (Exception e) {
				// A reply that cannot be parsed as JSON ends up here, and the listener still gets
				// exactly one onError.
				e.printStackTrace();
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onError(act.getString(R.string.somethingwrong));
					}
				});
			}
		}
		
	}
	
	/**
	 * Follows the same request, parse and callback flow as StatusThread, but for creating a
	 * meeting request.
	 */
	private static class CreateThread extends Thread {
		
		private Activity act;
		private MeetingRequestRequestListener listener;
		private String eventid;
		private String title;
		private String message;
		private String starttime;
		private String endtime;
		private String location;
		private String invitees;
		
		public CreateThread(Activity act, MeetingRequestRequestListener listener, String eventid, String title, String message, String starttime, String endtime, String location, String invitees) {
			this.act = act;
			this.listener = listener;
			this.eventid = eventid;
			this.title = title;
			this.message = message;
			this.starttime = starttime;
			this.endtime = endtime;
			this.location = location;
			this.invitees = invitees;
		}
		
		@Override
		public void run() {
			super.run();
			
			ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("eventid", eventid));
			parameters.add(new BasicNameValuePair("title", title));
			parameters.add(new BasicNameValuePair("message", message));
			parameters.add(new BasicNameValuePair("starttime", starttime));
			parameters.add(new BasicNameValuePair("endtime", endtime));
			parameters.add(new BasicNameValuePair("location", location));
			// Expected to be a comma-separated list of attendee ids, for example "12,15", such as
			// the string PickInviteesFragment returns.
			parameters.add(new BasicNameValuePair("invitees", invitees));
			parameters.add(new BasicNameValuePair("userid", UserModule.getUserId(act)));
			
			String response = Internet.request(MEETING_CREATE, parameters, act);
			
			try {
				final JSONObject json = new JSONObject(response);
				// Success is judged only by the status field; any other value goes to onError with
				// the server's error text.
				if (json.getString("status").equals("200")) {
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listener.onComplete();
						}
					});
				} else {
					final String error = json.getString("error");
					act.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							listener.onError(error);
						}
					});
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The generic message is read from the activity's resources on the UI thread, so
				// the activity is still needed after the request returns.
				act.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						listener.onError(act.getString(R.string.somethingwrong));
					}
				});
			}
		}
		
	}
	
}
