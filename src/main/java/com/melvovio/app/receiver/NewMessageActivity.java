/*
 * Shows a dialog for one stored message, found in the messages table by the launching intent's id
 * extra, with the message description as its body. View opens BaseActivity on the
 * notification-detail screen for that message. View, Cancel and cancelling the dialog all finish
 * this activity, so it does not stay open behind the dialog.
 */
package com.melvovio.app.receiver;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvovio.app.BaseActivity;
import com.melvovio.app.TCActivity;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.DB;
import com.melvovio.globalequityorganization5855.R;

public class NewMessageActivity extends TCActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String id = getIntent().getStringExtra("id");	
		// Final so the View listener can read its id; the lookup expects a stored row, which
		// NewMessageReceiver checks before it launches this activity.
		final TCObject message = DB.getFirstObject("messages", "id", id);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.New_message)
		.setMessage(message.get("description"))
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		})
		.setPositiveButton(R.string.View, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent actIntent = new Intent(NewMessageActivity.this, BaseActivity.class);
				
				actIntent.putExtra("clazz", Navigation.NOTI_DETAIL);
				actIntent.putExtra("id", message.get("id"));
				actIntent.putExtra("title", getString(R.string.detail));
				
				// finish() right after starting the detail screen removes this dialog-only
				// activity from the back stack, so Back from the detail screen does not return to
				// it.
				startActivityForResult(actIntent, 0);
				finish();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		})
		.show();
		
	}
}
