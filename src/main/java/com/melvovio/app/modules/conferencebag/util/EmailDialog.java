/*
 * Shows a dialog that asks for the user's email address and saves it in the preferences file named
 * "melvovio" plus App.id. After saving, it notifies a listener. onCreate builds the view and fills
 * the field from getEmail. onClick either saves a valid address and starts follow-up sync work, or
 * asks for confirmation before closing. The static getEmail reads the same file and key that
 * onClick writes, so other code can check whether an address is already known.
 */
package com.melvovio.app.modules.conferencebag.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvovio.app.modules.notes.NotesSync;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.Event;
import com.melvovio.app.utils.Internet;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.images.Utils;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;
import com.melvovio.tcanalytics.TCAnalytics;

public class EmailDialog extends Dialog implements View.OnClickListener{

    public interface EmailDialogListener{
        void onFinish();
    }

    
    /**
     * Called only after a valid address has been saved. Cancelling never reaches it, and it may be
     * null.
     */
    private EmailDialogListener listener;
    private Context context;

    private String cancelKey;

    private SharedPreferences pref;

    /**
     * Address stored before this dialog opened. onClick uses it to decide whether favourites held
     * under the previous address need updating.
     */
    private String oldEmail;

    private TextView title;
    private EditText email;

    public EmailDialog(Context context, EmailDialogListener listener,String cancelKey) {
        super(context, R.style.transparentDialogTheme);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.context = context;
        this.listener = listener;
        this.cancelKey = cancelKey;
        pref = getContext().getSharedPreferences("melvovio"+App.id, Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View v = getLayoutInflater().inflate(R.layout.confbag_dialog, null);

        title = (TextView)v.findViewById(R.id.title);
        email = (EditText)v.findViewById(R.id.email);

        Localization.setText(v,R.id.title,"general_dialog_title_enter_email",R.string.conf_des);
        Localization.setHint(v,R.id.email,"general_label_email",R.string.your_email);

        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // getEmail falls back to an empty string, so with no stored address the field is set to
        // empty text.
        oldEmail = getEmail(getContext());
        if(oldEmail!=null){
            email.setText(oldEmail);
        }
        
        // An extra view in the layout is made visible only for this one App.id.
        if(App.id.equals("4220")){
        	v.findViewById(R.id.isautosalon2014).setVisibility(View.VISIBLE);
        }

        //Colors and click listeners

        v.setBackgroundColor(LO.getLo("launcherBackgroundColor"));

        title.setVisibility(View.GONE);

        Button ok = (Button)v.findViewById(R.id.ok);
        ok.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        ok.setTextColor(LO.getLo("topTabTextColor"));
        ok.setOnClickListener(this);

        Button cancel = (Button)v.findViewById(R.id.cancel);
        cancel.setBackgroundColor(LO.getLo("topTabBackgroundcolor"));
        cancel.setTextColor(LO.getLo("topTabTextColor"));
        cancel.setOnClickListener(this);

        // The width is a fraction of the display: it is divided by 5 first, then multiplied by 3
        // on tablets or 4 otherwise. For example, 1080 px gives 216 * 4 = 864 px on a phone. The
        // cast requires the context passed in to be an Activity.
        int screenWidth = (((Activity) context).getWindowManager()
                .getDefaultDisplay().getWidth() / 5) * (App.tablet?3:4);
        setContentView(v, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onClick(View v) {
        SharedPreferences.Editor edit = pref.edit();
        if(v.getId()==R.id.ok){
            // Only a valid address is saved. Otherwise a toast is shown and the dialog stays open.
            if(Utils.isValidEmail(email.getText().toString())){
                // commit writes synchronously, so getEmail sees the new address before the
                // listener runs.
                edit.putString("email", email.getText().toString()).commit();

                TCAnalytics.log(context, "email", email.getText().toString(), Event.getInstance().getId());
                dismiss();
                NotesSync.sync(context);
                // Favourites are updated under the previous address only when one was stored, not
                // when an address is entered for the first time.
                if(oldEmail!=null&&!oldEmail.equals("")) Internet.updateFavorites(oldEmail,context.getApplicationContext());
                if(listener!=null) listener.onFinish();
            }else{
                Toast.makeText(context, context.getString(R.string.invalidemail), Toast.LENGTH_LONG).show();
            }
        }else if(v.getId()==R.id.cancel){
            // Cancelling needs confirmation. "Yes" closes the dialog without saving or notifying
            // the listener; "no" leaves it open.
            AlertDialog.Builder alertbox = new AlertDialog.Builder(getContext());
            alertbox.setMessage(Localization.getStringByName(getContext(), cancelKey));
            alertbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            alertbox.setNegativeButton(R.string.no, null);
            alertbox.show();
        }
    }

    /**
     * Returns the saved address, or an empty string when none has been saved.
     */
    public static String getEmail(Context context) {
        SharedPreferences pref = context.getSharedPreferences("melvovio"+App.id, Context.MODE_PRIVATE);
        return pref.getString("email", "");
    }
}
