/*
 * Base screen that keeps one controller listener registered while the activity is started and
 * turns controller events into dialogs. Subclasses can supply their own listener through
 * createListener, which onCreate calls once before onStart registers it. ControllerAdapter offers
 * alert sign-up after sign-in, maps pick-save and forfeit error codes to messages with optional
 * retry, and shows server messages that may open a URL. onResume and onPause report foreground
 * changes to comScore.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.comscore.analytics.comScore;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListener;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.view.DialogCancelListener;
import com.solrotix.streakforcash.R;

import java.io.IOException;

public class BaseActivity extends Activity {
    private static final String TAG = "BaseActivity";
    protected ControllerListener mControllerListener;

    /**
     * Hook for subclasses; whatever it returns is what onStart adds and onStop removes, so it must
     * not return a different object later.
     */
    protected ControllerListener createListener() {
        return new ControllerAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        mControllerListener = createListener();
	}


    @Override
    protected void onStart() {
        super.onStart();

        Controller controller = Program.getInstance().getController();
        // Registered on every start and removed on every stop, so dialogs are only raised for
        // events that arrive while the activity is started.
        controller.addControllerListener(mControllerListener);
        Log.d(TAG, "added listener");
    }

    @Override
    protected void onStop(){
        super.onStop();

        Controller controller = Program.getInstance().getController();
        controller.removeControllerListener(mControllerListener);
    }

    @Override
    protected void onResume(){
		super.onResume();
		comScore.onEnterForeground();
	}
    
    @Override
    protected void onPause(){
		super.onPause();
		comScore.onExitForeground();
	}

    protected class ControllerAdapter extends ControllerListenerAdapter {

        @Override
        public void signInSuccess(final Controller controller) {
            Log.d(TAG, "signInSuccess");
            // Shown after each sign-in success the listener receives; Yes asks the controller to
            // subscribe, No only cancels.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
            alertBuilder.setTitle(R.string.alert_query_title);
            alertBuilder.setMessage(R.string.alert_query_message);
            alertBuilder.setPositiveButton(R.string.alert_query_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    controller.beginSetAlertsSubscription(true);
                    dialog.dismiss();
                }
            });
            alertBuilder.setNegativeButton(R.string.alert_query_no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            alertBuilder.show();
        }

        @Override
        public void savePickFailure(final Controller controller, final int matchupId, final int selectedTeamId, Exception e) {
            // The exception message carries the server error code; a null message matches neither
            // code and reaches the generic branch.
            if ("CURRENT_MATCHUP_IN_PROGRESS".equals(e.getMessage())) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
                alertBuilder.setTitle("Pick Error");
                alertBuilder.setMessage("Couldn't submit a pick because you have a locked pick already in progress.");
                // Locked or in-progress picks get only an OK button, since resubmitting the same
                // pick cannot succeed.
                alertBuilder.setNegativeButton("OK", new DialogCancelListener());
                alertBuilder.show();
            }
            else if ("MATCHUP_LOCKED".equals(e.getMessage())) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
                alertBuilder.setTitle("Pick Error");
                alertBuilder.setMessage("Couldn't submit that pick because the matchup is locked.");
                alertBuilder.setNegativeButton("OK", new DialogCancelListener());
                alertBuilder.show();
            }
            else if ( e instanceof IOException || true ) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
                alertBuilder.setTitle("Pick Error");
                alertBuilder.setMessage("There was an error when submitting your pick: " + e.getMessage());
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Retry resubmits the same matchup and team; a new failure comes back
                        // through this same method and raises a new dialog.
                        controller.beginSavePick(matchupId, selectedTeamId);
                        dialog.cancel();
                    }
                });
                alertBuilder.setNegativeButton("Cancel", new DialogCancelListener());
                alertBuilder.show();
            }
        }

        @Override
        public void concedePickFailure(final Controller controller, final int matchupId, Exception e) {
            // Only SECURITY_ERROR and INTERNAL_ERROR allow a retry. Any other code, known or not,
            // shows just Close, e.g. "MATCHUP_FINAL" becomes the "already went final" text with no
            // Retry. An unknown code is shown raw.
            boolean canRetry = false;
            String message = e.getMessage();
            if ("MATCHUP_FINAL".equals(message)) {
                message = "Couldn't forfeit that pick because it already went final";
            }
            else if ("INVALID_MATCHUP_ID".equals(message) || "NO_PICK_TO_CONCEDE".equals(message)) {
                message = "Couldn't forfeit that pick because the pick wasn't recorded by the server";
            }
            else if ("MATCHUP_ALREADY_CONCEDED".equals(message)) {
                message = "That matchup was already forfeited";
            }
            else if ("SECURITY_ERROR".equals(message)) {
                canRetry = true;
                message = "Couldn't forfeit that pick because the server thinks you are someone else, try signing in again";
            }
            else if ("INTERNAL_ERROR".equals(message)) {
                canRetry = true;
                message = "Couldn't forfeit that pick because of a server error, please try again later";
            }
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
            alertBuilder.setTitle("Forfeit Error");
            alertBuilder.setMessage(message);
            if ( canRetry ) {
                alertBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        controller.beginConcedePick(matchupId);
                        dialog.cancel();
                    }
                });
            }
            alertBuilder.setNegativeButton("Close", new DialogCancelListener());
            alertBuilder.show();
        }

        @Override
        public void messageReceived(Controller controller, Message message) {
            String title = message.getTitle();
            if ( title == null ) {
                // A missing title falls back to the app name from the com.solrotix.volley resources.
                title = BaseActivity.this.getResources().getString(com.solrotix.volley.R.string.app_name);
            }
            final String body  = message.getBody();
            final String url = message.getURL();
            // A message without a body raises no dialog at all, even if it has a title or URL.
            if ( body != null ) {
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(BaseActivity.this);
                alertBuilder.setTitle(title);
                alertBuilder.setMessage(body);
                if ( url != null ) {
                    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Uri.parse does not validate the URL; if no installed app can handle
                            // it, startActivity throws ActivityNotFoundException.
                            Intent openURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            openURL.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                            // NO_HISTORY keeps the launched viewer out of the back stack once the
                            // user leaves it.
                            openURL.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            openURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            BaseActivity.this.startActivity(openURL);
                            dialog.cancel();
                        }
                    });
                    alertBuilder.setNegativeButton("Cancel", new DialogCancelListener());
                }
                else {
                    alertBuilder.setNegativeButton("OK", new DialogCancelListener());
                }
                alertBuilder.show();
            }
        }
    }
}
