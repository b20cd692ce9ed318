/*
 * Provides shared helpers for the app's screens: error codes with a conversion from plain
 * integers, a typeface-and-size pair, a base activity with a spinner overlay and message dialogs,
 * and two Firebase services. A push notification that arrives in the foreground is turned into a
 * system notification whose tap opens UserActivity with the message title and body as extras and a
 * fixed action string, which UserActivity.onCreate checks for. The token service stores each
 * refreshed non-empty device token in Data.s_RemoteNotificationsDeviceToken and asks an existing
 * EventViewActivity to send its guest log.
 */
package com.calnozo.slunc;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class Slunc {
    // error codes with their numeric values
    public enum EError
    {
        NOERR                   (0),
        UNKNOWN                 (-1),
        INVALIDAPIPROTOCOL      (-2),
        INPROGRESS              (-3),
        RESOURCENOTAVAILABLE    (-4);
        /**
         * Numeric code of each constant; Int2Error maps these numbers back, and UserActivity
         * prints this value in its failure dialog.
         */
        int error;
        EError(int error) { this.error = error; }
    }

    /**
     * Maps each known code from 0 to -4 onto its constant, so -3 gives INPROGRESS, while any other
     * number, such as 7 or -5, falls through to UNKNOWN; the result is never null.
     */
    public static EError Int2Error(int nError)
    {
        // conversion of generic error code to strong-typed enum
        EError eError = EError.UNKNOWN;
        switch (nError)
        {
            case 0: eError = EError.NOERR; break;
            case -1: eError = EError.UNKNOWN; break;
            case -2: eError = EError.INVALIDAPIPROTOCOL; break;
            case -3: eError = EError.INPROGRESS; break;
            case -4: eError = EError.RESOURCENOTAVAILABLE; break;
            default: eError = EError.UNKNOWN; break;
        }
        return eError;
    }

    /**
     * Pairs a typeface with a size; the size is stored as given and never checked.
     */
    public static class Font {
        Typeface type;
        float    size;

        Font(Typeface _type, float _size) {
            type = _type;
            size = _size;
        }
        /**
         * Returns null when no typeface is created, so callers must
         * check for null before using the font.
         */
        static Font Create(String strFontName, float fSize) {
            Typeface t = Typeface.create(strFontName, Typeface.NORMAL);
            if (t == null)
                return null;
            return new Font(t, fSize);
        }
    };

    /**
     * Subclasses must set m_nResID before calling super.onCreate, because onCreate inflates that
     * layout and then looks up the views with ids view and progress through Config.self.R. If
     * either id is missing, the matching field stays null: HUDSetProcess then does nothing, and
     * enableDisableView skips a null main view.
     */
    public static class BaseActivity extends YouTubeBaseActivity implements IDataListenerProtocol {

        Config          C;
        ProgressBar     m_HUDSpinner;
        Bundle          savedInstanceState;
        /**
         * Zero means the base class sets no content view, and the later lookups search whatever
         * layout is already in place.
         */
        int             m_nResID = 0;
        View            m_MainView = null;
        
        public void onCreateConfig() {
            Config.onCreateConfig();
        }
        public void onDestroyConfig( ) {
            Config.onDestroyConfig();
        }

        @Override
        public void onCreate(Bundle _savedInstanceState) {
            super.onCreate(_savedInstanceState);
            // The layout must be inflated before the findViewById calls below, or both lookups
            // return null.
            if (m_nResID != 0)
                setContentView(m_nResID);
            m_MainView = findViewById(Config.self.R.id.view);
            savedInstanceState = _savedInstanceState;

            m_HUDSpinner = (ProgressBar) findViewById(Config.self.R.id.progress);
        }
        @Override
        public void onStart() {
            super.onStart();
        }
        @Override
        public void onResume() {
            super.onResume();
        }
        @Override
        public void onPause() {
            super.onPause();
        }
        @Override
        public void onStop() {
            super.onStop();
        }
        @Override
        public void onDestroy() {
            // Clearing the spinner makes any later HUDSetProcess call a no-op once the activity is
            // being destroyed.
            m_HUDSpinner = null;
            super.onDestroy();
        }

        // IDataListenerProtocol
        @Override
        public void OnChange(Data pSrc)
        {

        }
        /**
         * Empty default; subclasses such as UserActivity override it to react when a Data
         * operation finishes.
         */
        @Override
        public void OnComplete(Data pSrc, EError nError)
        {

        }

        /**
         * Shows a dialog attached to the given activity with a single OK button whose listener is
         * empty, so tapping OK only dismisses the dialog.
         */
        void HUDSetText(String strText, final Activity _this)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(_this);
            alert.setMessage(strText);
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            });

            alert.show();
        }

        void HUDSetNotification(String strTitle, String strBody, final Activity _this)
        {
            // show alert with notifications text
            String strMessage = "";
            // Title "Hi" with a null body gives "Hi\n"; when title and body are both null or
            // empty, the message stays empty and no dialog appears.
            if (strTitle != null && !strTitle.isEmpty())
                strMessage = strMessage + strTitle + "\n";
            if (strBody != null && !strBody.isEmpty())
                strMessage = strMessage + strBody;

            if (!strMessage.isEmpty())
                HUDSetText(strMessage, _this);
        }

        /**
         * Walks the view tree depth-first and sets the enabled state on every view, including each
         * ViewGroup and all of its children.
         */
        private void enableDisableView(View view, boolean enabled) {
            // The spinner is skipped, so it stays enabled even when it lies inside the main view.
            if (view == null || view == m_HUDSpinner)//exclude
                return;
            view.setEnabled(enabled);
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;

                for (int idx = 0; idx < group.getChildCount(); idx++) {
                    enableDisableView(group.getChildAt(idx), enabled);
                }
            }
        }
        /**
         * true disables the whole main view tree and shows the spinner above it; false re-enables
         * the tree and hides the spinner with INVISIBLE, which keeps its layout space.
         */
        void HUDSetProcess(boolean bProcess)
        {
            if (m_HUDSpinner == null)
                return;
            if (bProcess)
            {
                enableDisableView(m_MainView, false);
                m_HUDSpinner.setVisibility(View.VISIBLE);
                // Raises the spinner in its parent's drawing order so that it draws above its
                // sibling views.
                m_HUDSpinner.bringToFront();
            }
            else
            {
                enableDisableView(m_MainView, true);
                m_HUDSpinner.setVisibility(View.INVISIBLE);
            }
        }
    }

    //
    // common extensions
    //

    // Notification
    public static class FCMMessageReceiverService extends FirebaseMessagingService {

        /**
         * Logs every message, then forwards the notification title, body and click action to
         * sendNotification.
         */
        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            Log.w("fcm", "received notification");
            // A data-only message has no notification part to show.
            if (remoteMessage.getNotification() == null)
                return;
            String strTitle = remoteMessage.getNotification().getTitle();
            String strBody = remoteMessage.getNotification().getBody();
            String strAction = remoteMessage.getNotification().getClickAction();
            // The fallback action is the same string UserActivity.onCreate checks for, so tapping
            // the notification takes the branch that shows the title and body.
            if (strAction == null || strAction.isEmpty())
                strAction = "com.calnozo.slunc.notification";
            sendNotification(strTitle, strBody, strAction);
        }

        private void sendNotification(String strTitle, String strBody, String strAction)
        {
            // An explicit intent to UserActivity; the title and body extras are read back under
            // the same keys "title" and "body".
            Intent intent = new Intent(this, UserActivity.class);
            intent.setAction(strAction);
            intent.putExtra("title", strTitle);
            intent.putExtra("body", strBody);

            // CLEAR_TOP removes any activities above an existing UserActivity in the task before
            // the intent is delivered.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // With request code 0 and FLAG_ONE_SHOT, each pending intent can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // setAutoCancel(false) keeps the notification in the shade after it is tapped; the
            // sound is the device's default notification tone.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Config.self.R.mipmap.ic_launcher)
                    .setContentTitle(strTitle)
                    .setContentText(strBody)
                    .setAutoCancel(false)
                    .setContentIntent(pendingIntent)
                    .setSound(defaultSoundUri);

            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Every notification uses the fixed id 1, so a new message replaces the previous one
            // instead of adding another entry.
            notificationManager.notify(1 /* ID of notification */, notificationBuilder.build());

        }
    }

    // TokenService
    public static class TokenService extends FirebaseInstanceIdService {

        /**
         * Called by Firebase when the instance token changes; the new token is logged and then
         * passed on for storage.
         */
        @Override
        public void onTokenRefresh() {
            // Get updated InstanceID token.
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            Log.w("notification", refreshedToken);

            sendRegistrationToServer(refreshedToken);

        }
        /**
         * A null or empty token leaves the stored token unchanged, but SendGuestLog is still
         * called whenever an EventViewActivity instance exists.
         */
        private void sendRegistrationToServer(String token) {
            // store the token and let the event view report it
            if (token != null && !token.isEmpty())
                Data.s_RemoteNotificationsDeviceToken = token;
            if (EventViewActivity.s_Activity != null)
                EventViewActivity.s_Activity.SendGuestLog();
        }
    }
}
