/*
 * Implements the entry screen where the user enters or confirms a user ID before the events screen
 * opens. On creation it reads the saved ID from UserProfile and either submits it automatically,
 * waits for input with the keyboard open, or shows the text of a tapped push notification. A
 * submit clears eventsData, stores the ID in Data.s_UserID, shows the spinner and starts
 * ActionEvents. OnComplete then either shows an error dialog, or saves the ID to preferences and
 * opens EventViewActivity.
 */
package com.calnozo.slunc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UserActivity extends Slunc.BaseActivity {
    /**
     * Read from Settings.Secure.ANDROID_ID, with an empty string when the platform returns null.
     */
    String  deviceID;
    /**
     * Points at the live instance from onCreate until onDestroy clears it.
     */
    static UserActivity s_Activity = null;

    EditText    userText;
    Button      userButton;

    Event.EventsData eventsData = null;
    Event.PEvents.TemplateManager templateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must run first, because the next line and the view lookups read Config.self.R.
        onCreateConfig();
        // Has to be set before super.onCreate, which inflates this layout.
        m_nResID = Config.self.R.layout.activity_user_view;

        deviceID = Settings.Secure.getString(getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceID == null) deviceID = "";

        // resize the layout for the soft keyboard and keep it hidden on start
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Inflates the layout and finds the spinner, so HUDSetProcess after this call can hide it.
        super.onCreate(savedInstanceState);

        // set spinner to HIDDEN state
        HUDSetProcess(false);


        // remote notifications
        Intent intent = getIntent();
        // intent stays non-null only when the activity was opened from a notification with a
        // non-empty title or body; every other case sets it to null, and that null later allows
        // the auto-submit.
        if (intent != null) {
            // Get intent action
            String action = intent.getAction();
            Log.d("My App", "Started with intent: " + action);
            // Matches the fallback action set by FCMMessageReceiverService.sendNotification.
            if (action != null && action.equals("com.calnozo.slunc.notification")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String strTitle = bundle.getString("title");
                    String strBody = bundle.getString("body");
                    Log.d("My App", "Notification: " + strTitle + ", " + strBody);
                    // Title "News" with an empty body passes this check and shows "News\n"; with
                    // both empty, the intent is treated as an ordinary launch.
                    if ((strTitle != null && !strTitle.isEmpty()) || (strBody != null && !strBody.isEmpty()))
                        HUDSetNotification(strTitle, strBody, this);
                    else
                        intent = null;
                }
                else
                    intent = null;
            }
            else
                intent = null;
        }

        s_Activity = this;

        // Load replaces the shared profile; with nothing saved, Data.s_UserID becomes an empty
        // string rather than null.
        UserProfile userProfile = UserProfile.Load(this);
        Data.s_UserID = userProfile.getSid();
        Log.d("My App", "Data.s_UserID: " + Data.s_UserID);

        // setup buttons
        userButton = (Button) findViewById(Config.self.R.id.userButton);
        if (userButton != null) {
            final UserActivity activity = this;
            userButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.onButtonClicked(userButton);
                }
            });
        }
        userText = (EditText) findViewById(Config.self.R.id.userText);
        if (userText != null) {
            // set default text
            userText.setText(Data.s_UserID);

            userText.setImeOptions(EditorInfo.IME_ACTION_DONE);

            final UserActivity activity = this;
            userText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // true is returned for every editor action, so actions other than DONE are
                    // consumed without doing anything.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        // Hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(userText.getWindowToken(), 0);
                        activity.onButtonClicked(userButton);
                    }
                    return true;
                }
            });
        }

        //
        // create eventsclipscontroller
        //
        eventsData = new Event.EventsData();
        // Registers this activity with eventsData, whose completion is handled in OnComplete
        // below.
        eventsData.AddDelegate(this);

        //
        // make global templatemanager
        //
        templateManager = new Event.PEvents.TemplateManager();
        // The loaded manager is handed to eventsData.events only after a successful ActionEvents,
        // in OnComplete.
        templateManager.LoadTemplate(this, "default");

        // try to skip entering userID if user already entered it then it saved to shared prefs
        // if started by click at notification ignore it
        // if event activity exists dont touch it
        if (intent == null) {
            // Auto-submits only when an ID was saved and no events screen already exists;
            // otherwise the keyboard is opened so the user can type an ID.
            if (!Data.s_UserID.isEmpty() && EventViewActivity.s_Activity == null) {
                Log.d("My App", "(onButtonClicked) Data.s_UserID");
                onButtonClicked(userButton);
            } else {
                Log.d("My App", "(KB Show) Data.s_UserID: " + Data.s_UserID + ", ");
                // Open keyboard to enter user id
                final Handler handler = new Handler(Looper.getMainLooper());
                // Shows the keyboard 500 ms later on the main thread instead of directly in
                // onCreate.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager inputManager = (InputMethodManager) UserActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.showSoftInput(userText, 0);
                    }
                }, 500);
            }
        }
    }

    @Override
    public void onDestroy() {
        // UserProfile.Destroy drops the shared profile, so GetUserProfile returns null after this
        // activity is destroyed.
        templateManager = null;
        if (eventsData != null)
            eventsData.clear();

        UserProfile.Destroy();
        s_Activity = null;
        onDestroyConfig();
        super.onDestroy();
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Does nothing when the field is empty. Otherwise it resets eventsData, publishes the typed ID
     * globally and starts the events request, with the spinner shown until OnComplete hides it.
     */
    void onButtonClicked(Button btn) {
        // if we have entered UserID
        String sText = userText.getText().toString();
        if (!sText.isEmpty()) {
            // make sure we have clear controller
            eventsData.clear();
            Data.s_UserID = userText.getText().toString();
            //start spinner
            HUDSetProcess(true);
            // call action
            Slunc.EError err = eventsData.ActionEvents(null);
            // Any code other than NOERR, for example INPROGRESS, goes straight to the same failure
            // handling in OnComplete.
            if (err != Slunc.EError.NOERR)
                OnComplete(eventsData, err); // report the failure by hand
        }
    }

    @Override
    public void OnComplete(Data _pData, Slunc.EError nErrorCode)
    {
        // Reacts only when the source is this screen's eventsData and its operation tag is the
        // ActionEvents tag; other completions are ignored and leave the spinner as it is.
        if (_pData == eventsData && _pData.GetOPTag() == Event.EventsData.ActionEventsTag()) {
            HUDSetProcess(false);

            // On failure the dialog shows the build version, the numeric code (for example -4 for
            // RESOURCENOTAVAILABLE) and the last error text, and the ID is selected so it can be
            // retyped.
            if (nErrorCode != Slunc.EError.NOERR) {
                String sLastError = _pData.GetLastError();
                String strText = "Наупс!: " + _pData.GetBuildVersion() + ", " + nErrorCode.error + ", " + sLastError;
                HUDSetText(strText, this);
                userText.selectAll();
                // Open keyboard to enter user id
                InputMethodManager inputManager = (InputMethodManager) UserActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(userText, 0);
            }
            else {
                // set templatemanager
                eventsData.events.templatemanager = templateManager;


                // get default user profile
                UserProfile.GetUserProfile().Set(Data.s_UserID);

                // save user profile
                UserProfile.GetUserProfile().Save(this);

                // ok let's go to next screen
                Intent myIntent = new Intent(this, EventViewActivity.class);
                this.startActivity(myIntent);
            }
        }
    }
}
