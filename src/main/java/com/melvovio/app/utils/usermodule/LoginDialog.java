/*
 * Shows a themed login dialog, signs the user in on a background task, and then either opens the
 * launcher entry for launcherid or shows an alert explaining the failure. onCreate builds and
 * sizes the view and routes both buttons to onClick. The login button starts LoginTask, and the
 * register button opens the registration screen and closes the dialog. LoginTask reads the fields
 * on the UI thread, calls UserModule off the UI thread, and turns the outcome into an integer code
 * that onPostExecute acts on. The context must be an Activity, because onCreate casts it to one.
 */
package com.melvovio.app.utils.usermodule;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvovio.app.modules.notifications.NotificationsFragment;
import com.melvovio.app.utils.App;
import com.melvovio.app.utils.LO;
import com.melvovio.app.utils.LauncherUtil;
import com.melvovio.app.utils.Navigation;
import com.melvovio.app.utils.localization.Localization;
import com.melvovio.globalequityorganization5855.R;

import org.json.JSONException;

public class LoginDialog extends Dialog implements View.OnClickListener {
    EditText etLogin, etPassword;
    Button btnOk;
    Button btnRegister;

    /**
     * Identifies the launcher entry being unlocked; it is passed both to UserModule.doLogin and to
     * LauncherUtil.open.
     */
    String launcherid;
    String title;
    Context context;
    /**
     * Only the activity of this fragment is used, for navigation and for opening the launcher, so
     * it must still be attached when a button is pressed or the task finishes.
     */
    Fragment caller;

    public LoginDialog(Context context, Fragment caller, String launcherid,
                       String title) {
        super(context, R.style.transparentDialogTheme);
        this.launcherid = launcherid;
        this.title = title;
        this.context = context;
        this.caller = caller;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated with no parent, so the width and height come from the LayoutParams passed to
        // setContentView at the end.
        View v = getLayoutInflater().inflate(R.layout.layout_user_module, null);
        v.setBackgroundColor(LO.getLo("backgroundColor"));
        View title = v.findViewById(R.id.title);
        TextView titleTxt = (TextView) title.findViewById(R.id.textview_header_title);

        etLogin = (EditText) v.findViewById(R.id.login);
        etPassword = (EditText) v.findViewById(R.id.password);
        btnOk = (Button) v.findViewById(R.id.ok);
        btnRegister = (Button) v.findViewById(R.id.register);

        title.setBackgroundDrawable(LO.getLoDrawable(getContext(), "navbar"));
        title.setVisibility(View.VISIBLE);
        titleTxt.setText(Localization.getStringByName(context, "login_action_login", R.string.login).toUpperCase());
        titleTxt.setTextColor(LO.getLo("navigationColor"));

        Localization.setHint(etLogin, "login_placeholder_login", R.string.login);
        Localization.setHint(etPassword, "login_placeholder_password", R.string.password);

        btnOk.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        btnOk.setTextColor(LO.getLo("textcolorButtons"));
        btnOk.setOnClickListener(this);
        btnOk.setText(Localization.getStringByName(context, "login_action_login", R.string.login).toUpperCase());

        btnRegister.setBackgroundColor(LO.getLo("buttonBackgroundColor"));
        btnRegister.setTextColor(LO.getLo("textcolorButtons"));
        btnRegister.setOnClickListener(this);

        // Integer division happens before the multiply; for a 1080 px wide display a tablet gets
        // 1080 / 5 * 3 = 648 and a phone gets 216 * 5 = 1080, while a 1084 px phone display also
        // gets 1080.
        int width = ((Activity) context).getWindowManager()
                .getDefaultDisplay().getWidth()
                / 5 * (App.tablet ? 3 : 5);
        // Tablets wrap the content height; phones take the full display height, so the dialog
        // fills the screen.
        int height = App.tablet ? ViewGroup.LayoutParams.WRAP_CONTENT
                : ((Activity) context).getWindowManager()
                .getDefaultDisplay().getHeight();

        setContentView(v, new ViewGroup.LayoutParams(width, height));

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ok) {
            new LoginTask().execute();
        } else if (view.getId() == R.id.register) {
            Navigation.open(caller.getActivity(), new Intent(),
                    Navigation.REGISTER, Localization.getStringByName(context, "login_action_register", R.string.register));
            // Closed after navigating, so the dialog does not stay over the registration screen.
            this.dismiss();
        }
    }

    /**
     * Result codes: 0 logged in with access, 1 response rejected by handleResponse, 2 doLogin
     * returned true and the user is told there is no access, 3 the response could not be parsed as
     * JSON.
     */
    public class LoginTask extends AsyncTask<Void, Void, Integer> {

        String login, password;
        ProgressDialog dialog;
        boolean stayloggedin;

        @Override
        protected void onPreExecute() {
            // Field text is copied here on the UI thread, because doInBackground must not touch
            // the views.
            login = etLogin.getText().toString();
            password = etPassword.getText().toString();

            dialog = new ProgressDialog(context);
            dialog.setMessage(Localization.getStringByName(context, "general_alert_message_loading", R.string.loading));
            // Cancelling the progress dialog cancels the task with interrupt; AsyncTask then skips
            // onPostExecute, so no alert appears and no notification sync starts.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    LoginTask.this.cancel(true);
                }
            });
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String response = UserModule.getLoginResponse(context, login,
                    password);

            try {
                boolean handleResponse = UserModule.handleResponse(context,
                        response);
                if (!handleResponse)
                    return 1;

                if (UserModule.doLogin(context, launcherid))
                    return 2;
                else
                    return 0;
            } catch (JSONException e) {
                e.printStackTrace();
                return 3;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {

            AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
            alertbox.setPositiveButton(context.getString(android.R.string.ok),
                    null);

            // Guarded because the progress dialog may already be gone, for example after the
            // window was closed.
            if (dialog.isShowing())
                dialog.dismiss();

            // Only a successful login opens the launcher and closes this dialog; every other code
            // leaves the dialog open for another try.
            if (result == 0) {
                LauncherUtil.open(caller.getActivity(), launcherid);
                LoginDialog.this.dismiss();
            } else {
                if (result == 2) {
                    alertbox.setMessage(Localization.getStringByName(context, "login_alert_message_no_access_to_module", R.string.no_access));
                    alertbox.show();
                } else if (result == 3) {
                    alertbox.setMessage(Localization.getStringByName(context, "Login failed, please check your internet connection", R.string.login_failed_internet));
                    alertbox.show();
                } else {
                    alertbox.setMessage(Localization.getStringByName(context, "login_alert_message_incorrect_credentials", R.string.login_failed));
                    alertbox.show();
                }

            }

            // Runs after every finished login attempt, whatever the result, on a plain thread so
            // the sync stays off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    NotificationsFragment.sync(context);

                }
            }).start();

            super.onPostExecute(result);
        }
    }
}
