/*
 * Fetches the app's configuration from the server in the background each time the service is
 * started, then tells the UI through a broadcast named packageName + ".update" whether it can go
 * on or must show a login. DownloadTask builds the getApp request from stored preferences, device
 * details and an optional login hash, then hands the response to AppParser. When exactly one event
 * is stored, it also refreshes that event. Its result code selects the broadcast in onPostExecute,
 * after which the service stops itself.
 */
package com.melvovio.app.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.melvovio.app.TCApplication;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.AppParser;
import com.melvovio.app.utils.Converter;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.User;
import com.melvovio.app.utils.database.DB;
import com.melvovio.app.utils.localization.LocalizationRequest;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class UpdateService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		// Used only as a started service; binding is not supported.
		return null;
	}
	
	@Override
	public void onCreate() {
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command launches a new DownloadTask, whose doInBackground runs off the main
        // thread.
        new DownloadTask().execute();
        
        // START_STICKY asks the system to recreate the service if it is killed; the task calls
        // stopSelf itself when it is done.
        return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
	}
	
	

	private class DownloadTask extends AsyncTask<Void, Void, Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
            try {
                DB.openDataBase(UpdateService.this);

                // Update App
                SharedPreferences pref = getSharedPreferences("usermodule", MODE_PRIVATE);
                boolean stayLogged = pref.getBoolean("stayloggedin", false);

                InputStream json = null;

                String language = User.getLanguage(UpdateService.this, null);

                // Only send the timestamp when the language did not change since the last update
                boolean setTimeStamp = true;
                // Example: a stored lastLang "de" with the current language "en" sets setTimeStamp
                // to false; no stored lastLang keeps it true.
                if(User.getPref(UpdateService.this, "lastLang")!=null && !User.getPref(UpdateService.this, "lastLang").equals(language)) {
                    setTimeStamp = false;
                }

                // Maps locale codes to Chinese script tags: zh_TW to zh-Hant, and zh_CN or any
                // other code containing zh to zh-Hans.
                if (language.equals("zh_CN")) {
                    language = "zh-Hans";
                } else if (language.equals("zh_TW")) {
                    language = "zh-Hant";
                } else if (language.contains("zh")) {
                    language = "zh-Hans";
                }

                User.setPref(UpdateService.this, "lastLang", language);

                // Unix time in seconds, sent as currenttimestamp and also mixed into the login
                // hash, so the hash differs from one request to the next.
                String curtime = String.valueOf((int) (System.currentTimeMillis() / 1000));
                List<NameValuePair> postparams = new ArrayList<NameValuePair>();

                postparams.add(new BasicNameValuePair("appid", App.id));
                if(setTimeStamp) {
                    try {
                        // Timestamp of the stored app data; if the app table is empty or the query
                        // throws, the parameter is simply left out.
                        postparams.add(new BasicNameValuePair("timestamp", DB.getQueryFromDb("SELECT timestamp as t FROM app").get(0).get("t")));
                    } catch (Exception e) {
                    }
                }

                // Format android__<manufacturer> <model>__<release>, for example android__Maker
                // Model__9.
                postparams.add(new BasicNameValuePair("devicetype", "android__" + Build.MANUFACTURER + " " + Build.MODEL + "__" + Build.VERSION.RELEASE));
                postparams.add(new BasicNameValuePair("lang", language));
                postparams.add(new BasicNameValuePair("deviceid", User.getDeviceId(UpdateService.this)));
                postparams.add(new BasicNameValuePair("currenttimestamp", curtime));
                postparams.add(new BasicNameValuePair("bundleid", "com.melvovio.globalequityorganization5855"));

                if (stayLogged) {
                    final String salt = "SALT_PLACEHOLDER";
                    // Empty strings are used when no credentials are stored.
                    String login = pref.getString("login", "");
                    String password = pref.getString("password", "");
                    // The password itself is not sent: passhash = md5(password + salt), then hash
                    // = md5(login + curtime + passhash + salt), and the request carries only login
                    // and hash.
                    String passhash = Converter.md5(password + salt);
                    String hash = Converter.md5(login + curtime + passhash + salt);
                    postparams.add(new BasicNameValuePair("login", login));
                    postparams.add(new BasicNameValuePair("hash", hash));
                }
                // A null result skips all parsing, and the method returns 0.
                json = Internet.getApp(UpdateService.this,postparams);

                if (json != null) {
                    AppParser parser = new AppParser(UpdateService.this);
                    AppParser.Action action = parser.parseGetApp(json);
                    LocalizationRequest.update(UpdateService.this, null);

                    // Runs only when parsing says to continue and exactly one event is stored;
                    // with zero events or several, the event refresh is skipped.
                    if(action==AppParser.Action.Continue && DB.getSize("events")==1) {
                        // Broadcast that the event update started
                        Intent broadcast = new Intent(getPackageName() + ".update");
                        broadcast.putExtra("updatingEvent", true);
                        sendBroadcast(broadcast);

                        String eventid = DB.getFirstObject("events").get("id");

                        // The same list is reused, so getEvent gets all the getApp parameters plus
                        // eventid and the event's own timestamp.
                        postparams.add(new BasicNameValuePair("eventid", eventid));
                        postparams.add(new BasicNameValuePair("timestamp", DB.getFirstObject("events", "id", eventid).get("timestamp")));

                        Log.d("FRD", "do getEvent");
                        // action is overwritten with the getEvent result, so a login demanded
                        // there also decides the return code.
                        action = parser.parseGetEvent(Internet.requestInputstream("getEvent", postparams, UpdateService.this, true), eventid);
                        Log.d("FRD", "getEvent done");
                        LocalizationRequest.update(UpdateService.this, eventid);

                        // Broadcast that the event update finished
                        broadcast = new Intent(getPackageName() + ".update");
                        broadcast.putExtra("updatingEvent", false);
                        sendBroadcast(broadcast);
                    }

                    switch(action) {
                        case LoginText:
                            return 2;
                        case LoginPincode:
                            return 3;
                        default:
                            User.getLanguage(UpdateService.this, null);


                            TCApplication.updatelanguage(getBaseContext(), null);
                            
                            // A failed image download is only logged, and the method still returns
                            // 1.
                            try {
                            	LO.downloadImages(UpdateService.this);
                            } catch(Exception e) {
                            	e.printStackTrace();
                            }
                            return 1;
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
                
                // -1 falls into the else branch of onPostExecute, so the UI gets the same
                // startnext=true as on success.
                return -1;
            }

            return 0;
		}
		
		@Override
		protected void onPostExecute(Integer r) {
            Log.d("FRD", "PostExecute: "+r);
            if(r==2 || r==3) {
                // Login required
                Intent broadcast = new Intent(getPackageName() + ".update");
                broadcast.putExtra("startnext", false);
                broadcast.putExtra("homebutton", false);
                if(r==3)
                    broadcast.putExtra("isPincode", true);
                sendBroadcast(broadcast);
            } else {
                Intent broadcast = new Intent(getPackageName() + ".update");
                broadcast.putExtra("startnext", true);
                sendBroadcast(broadcast);
            }
            // Stops the service after every outcome; without this, START_STICKY would keep it
            // running.
            UpdateService.this.stopSelf();
		}
		
	}
	
}
