/*
 * Shows a splash screen while the shared Controller loads configuration and then matchups, and
 * moves to MainProgramActivity once matchups dated the Pacific-time day before, of or after today
 * are present. On create it also checks for Play Services. When no registration ID for the current
 * app version is stored, it registers for GCM on a background thread, stores the ID and hands it
 * to the Controller as the alerts token. The activity listens to the Controller only between
 * onStart and onStop. onResume starts whichever load is still due, and the listener either
 * forwards after a three-second delay or shows an error dialog whose Retry repeats the same choice
 * of load.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.util.SharedPreferenceHelper;
import com.solrotix.streakforcash.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.SAXParseException;

public class SplashActivity extends Activity 
{
	private static final String TAG = "SplashActivity";
	/**
	 * Request code handed to the Play Services error dialog shown by checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	
    /**
     * Filled from stored preferences in onCreate and overwritten on the background thread by
     * registerInBackground before onPostExecute passes it to the Controller.
     */
    private String regId;
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key for the versionCode saved alongside the ID; getRegistrationId treats a mismatch as no
     * registration.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    
    
	/**
	 * A single listener instance, so the object added in onStart is the same one removed in
	 * onStop.
	 */
	private ControllerAdapter mControllerListener = new ControllerAdapter();
	
	// Determines if the loaded matchups are for today, yesterday or tomorrow
	// in the America/Los_Angeles timezone.
	private boolean hasRecentMatchups() 
	{
		boolean result = false;
		
		Controller controller = Program.getInstance().getController();
		
		// With no matchup date loaded, nothing counts as recent and the result stays false.
		if (null != controller.getMatchupDate())
		{
			// Midnight today in Pacific time; the matchup date has to equal a calendar at exactly
			// this instant to match.
			Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			if (cal.equals(controller.getMatchupDate())) 
			{
				result = true;
			} 
			else
			{
				// cal moves cumulatively. If today is the 10th, the checks run on the 10th, then
				// the 9th, then the 11th, because +2 starts from the day already moved back.
				cal.add(Calendar.DAY_OF_MONTH, -1);
				if (cal.equals(controller.getMatchupDate())) 
				{
					result = true;
				} 
				else
				{
					cal.add(Calendar.DAY_OF_MONTH, 2);
					if (cal.equals(controller.getMatchupDate())) 
					{
						result = true;
					}
				}
			}
		}
		
		return result;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    
	    
	      
        // This is for Push Registration
        // Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
       if (checkPlayServices()) 
       {
    	   // Kept in the field so registerInBackground can reuse it instead of fetching another
    	   // instance.
    	   gcm = GoogleCloudMessaging.getInstance(this);
           regId = getRegistrationId(this);

           // Empty means either never registered or registered under another versionCode, as
           // decided by getRegistrationId.
           if (regId.isEmpty())
           {
        	   registerInBackground();
           }
       } else 
       {
           Log.i(TAG, "No valid Google Play Services APK found.");
       }
       
       
	    
	    try
	    {
	    	// When the Controller already holds recent matchups, the splash layout is never set
	    	// and the activity goes straight to the main screen.
	    	if (hasRecentMatchups())
	    	{
	        	Log.d("StreakForTheCash", "SplashActivity->onCreate hasRecentMatchups==true");
	        	Intent intent = new Intent(this, MainProgramActivity.class);
	    		
	    		startActivity(intent);
	    		// Finishing takes the splash off the back stack, so Back from the main screen does
	    		// not return here.
	    		finish();
	    	}
	    	else
	    	{
		    	setContentView(R.layout.splash);
	    	}	    	
	    }
	    catch(Resources.NotFoundException exception){}
	}
	
	@Override 
	protected void onStart()
	{
		super.onStart();
		Controller controller = Program.getInstance().getController();
		// Load callbacks reach this activity only while it is registered, from here until onStop.
		controller.addControllerListener(mControllerListener);
	}
	
	@Override 
	protected void onStop()
	{
		// Discards the managed error dialog before the activity leaves the screen.
		removeDialog(R.id.error_dialog);

		Controller controller = Program.getInstance().getController();
		controller.removeControllerListener(mControllerListener);
		super.onStop();
	}
	
	@Override 
	protected void onResume() 
	{
		super.onResume();
		// A dialog left from an earlier failure is cleared because a load is started again below.
		removeDialog(R.id.error_dialog);

		Controller controller = Program.getInstance().getController();
		// Config must be Complete before matchups are requested; otherwise config is loaded first.
		if (hasRecentMatchups())
		{
        	Log.d("StreakForTheCash", "SplashActivity->onCreate hasRecentMatchups==true");
        	Intent intent = new Intent(this, MainProgramActivity.class);
    		
    		startActivity(intent);
    		finish();
    		
		} 
		else if (controller.getConfigLoadState() == LoadingState.Complete) 
		{
			controller.beginLoadMatchups(null);
		} else 
		{
			controller.beginLoadConfig();
		}
	}
	
	/**
	 * Receives Controller load results for the activity. A matchup success leads to the main
	 * screen, and a config or matchup failure leads to the error dialog.
	 */
	class ControllerAdapter extends ControllerListenerAdapter
	{
		private void loadFailure(Exception exception)
		{
			// Checks run from most specific first. UnknownHostException is an IOException, so it
			// must be tested before IOException or it would read as unable to reach server.
			StringBuffer message = new StringBuffer("Error, ");
			if (exception instanceof UnknownHostException)
			{
				message.append("no internet connection");
			} 
			else if (exception instanceof IOException) 
			{
				message.append("unable to reach server");
			} 
			else if (exception instanceof SAXParseException) 
			{
				message.append("unable to read data from server, make sure your internet access is active.");
			}
			else
			{
				// Any other type yields "Error,  exception", a newline and the exception's
				// toString.
				message.append(" exception\n" + exception.toString());
			}
			
			Bundle args = new Bundle();
			args.putString("message", message.toString());
			// The text travels in the args Bundle, which onCreateDialog reads under the key
			// "message".
			showDialog(R.id.error_dialog, args);
		}
		
		
		@Override
		public void loadMatchupsSuccess(final Controller controller, Calendar date, List<Matchup> matchups, UserEntry entry) 
		{
			final Intent intent = new Intent(SplashActivity.this, MainProgramActivity.class);
			// Elapsed-realtime stamp of when matchups finished, taken before the three-second
			// delay.
			intent.putExtra("matchupsLoadTick", SystemClock.elapsedRealtime());
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() {
					// onResume may have started the main screen already after a stay in the
					// background.
					if (!isFinishing()) {
						startActivity(intent);
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						finish();
					}
					// Messages start loading after the delay even when the activity was already
					// finishing.
					controller.beginLoadMessages();
				}
			}, 3000);
			
			
		}
		
		@Override
		public void loadMatchupsFailure(Controller controller, Exception exception) 
		{
			loadFailure(exception);
		}
		
		@Override
		public void configLoadFailure(Controller controller, Exception exception)
		{
			loadFailure(exception);
		}
	}
	
	@Override 
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		Dialog dialog;
		switch (id)
		{
			case R.id.error_dialog:
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(R.drawable.notification_icon);
				builder.setTitle(getResources().getString(com.solrotix.volley.R.string.app_name));
				builder.setMessage(args.getString("message"));
				// Not cancelable, so Retry and Close are the only ways out of the dialog.
				builder.setCancelable(false);
				builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() 
				{
		            @Override
					public void onClick(DialogInterface dialog, int id)
		            {
		            	Controller controller = Program.getInstance().getController();
		            	// Same choice as onResume, without the recent-matchups check.
		            	if (controller.getConfigLoadState() == LoadingState.Complete)
		            	{
		            		controller.beginLoadMatchups(null);
		            	}
		            	else
		            	{
		            		controller.beginLoadConfig();
		            	}		            	
		                // Removed, not only dismissed, so a new failure builds it with its own message.
		                removeDialog(R.id.error_dialog);
		            }
		        });	
				builder.setNegativeButton("Close", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// Close ends the splash without starting any further load.
						finish();
					}
				});
				dialog = builder.create();
				break;
			}
			default:
				dialog = super.onCreateDialog(id, args);
				break;
		}
		return dialog;
	}

	    
		/**
		 * Returns true only on SUCCESS. A recoverable error shows the Play Services dialog and an
		 * unrecoverable one finishes the activity; both return false, so onCreate skips GCM
		 * registration.
		 */
		private boolean checkPlayServices() 
		{
		    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		    if (resultCode != ConnectionResult.SUCCESS) 
		    {
		        if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) 
		        {
		            GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		        } else 
		        {
		            Log.i(TAG, "This device is not supported.");
		            finish();
		        }
		        return false;
		    }
		    return true;
		}
		
	    private String getRegistrationId(Context context) 
		{
			// The empty default means a missing key and an empty stored value are handled the same
			// way.
			String registrationId = SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), SharedPreferenceHelper.GCM_PREFS, PROPERTY_REG_ID, "");
		    if (registrationId.isEmpty()) 
		    {
		        Log.i(TAG, "Registration not found.");
		        return "";
		    }
		    // Check if app was updated; if so, the stored registration ID is discarded.
		    int registeredVersion = SharedPreferenceHelper.getValueSharedPrefs(getApplicationContext(), SharedPreferenceHelper.GCM_PREFS, PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		    // Compared with the version saved by storeRegistrationId. An ID saved under a
		    // different versionCode is reported as empty, so onCreate registers again.
		    int currentVersion = getAppVersion(context);
		    if (registeredVersion != currentVersion) 
		    {
		        Log.i(TAG, "App version changed.");
		        return "";
		    }
		    return registrationId;
		}
	
		
	    /**
	     * A NameNotFoundException is rethrown as a RuntimeException, so callers receive either a
	     * version or an exception.
	     */
	    private static int getAppVersion(Context context) 
	    {
	        try 
	        {
	            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	            return packageInfo.versionCode;
	        } catch (PackageManager.NameNotFoundException e) 
	        {
	            throw new RuntimeException("Could not get package name: " + e);
	        }
	    }
	    /**
	     * Set in onCreate when Play Services is available; the background task creates it if it is
	     * still null.
	     */
	    private GoogleCloudMessaging gcm;
	    
	    /**
	     * Registers the application with GCM servers asynchronously.
	     * <p>
	     * Stores the registration ID and the app versionCode in the application's shared preferences.
	     */
		
	    private void registerInBackground() 
	    {
       	 // doInBackground runs off the main thread and onPostExecute on it, so the Controller is
       	 // updated from the main thread.
       	 new AsyncTask<Void, Void, String>() 
       	    {
       	        @Override
     		    protected String doInBackground(Void... params) 
       	        {
       	            String msg = "";
       	            try 
       	            {
       	                String senderId = getString(R.string.GCM_SENDER_ID_PROD);
       	                
                       	 // The QA sender ID replaces the production one unless
                       	 // Config.IS_PRODUCTION is set.
                       	 if (!Config.IS_PRODUCTION)
                            senderId =  getString(R.string.GCM_SENDER_ID_QA);
       	                
       	                if (gcm == null) 
       	                {
       	                    gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
       	                }
       	                // register blocks on the network. On IOException, regId keeps its old
       	                // value and nothing is stored.
       	                regId = gcm.register(senderId);
       	                msg = "Device registered, registration ID=" + regId;

       	                // Persist the regID - no need to register again.
       	                storeRegistrationId(getApplicationContext(), regId);
       	            } catch (IOException ex) 
       	            {
       	                msg = "Error :" + ex.getMessage();
       	            }
       	            // The status message is returned, but onPostExecute ignores it and reads the
       	            // regId field instead.
       	            return msg;
       	        }

       	    @Override
       	    protected void onPostExecute(String msg) 
       	    {
       	    	    	Controller controller = Program.getInstance().getController();
       	    	    	// Runs after success or failure. On failure regId still holds the empty
       	    	    	// value read in onCreate, since this task starts only when that value was
       	    	    	// empty.
       	    	    	controller.setAlertsToken(regId);
       	    	}
       	    }.execute(null, null, null);
	        
	    }

	    /**
	     * Stores the registration ID and the app versionCode in the application's
	     * {@code SharedPreferences}.
	     *
	     * @param context application's context.
	     * @param regId registration ID
	     */
	    private void storeRegistrationId(Context context, String regId) 
	    {
	        // The version is stored with the ID so that getRegistrationId can reject the ID after
	        // an app update.
	        final int appVersion = getAppVersion(context);
	        Log.i(TAG, "Saving regId on app version " + appVersion);

	        SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), SharedPreferenceHelper.GCM_PREFS, PROPERTY_REG_ID, regId);
	        SharedPreferenceHelper.putValueSharedPrefs(getApplicationContext(), SharedPreferenceHelper.GCM_PREFS, PROPERTY_APP_VERSION, appVersion);
	    }	
}
