/*
 * Widget provider that keeps a background update schedule in step with network state. Connectivity
 * and background-data broadcasts are compared with the last state saved in the widget preferences.
 * On a change, an hourly update alarm to StreakService runs while the network is usable; otherwise
 * a one-shot disconnect alarm fires thirty minutes later. onEnabled seeds the saved state,
 * onDisabled clears it once no widget of either provider remains, and onUpdate asks the service
 * for an immediate update or a disconnect.
 */
package com.solrotix.droid.sftc.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.StreakService;

public class StreakWidget extends AppWidgetProvider {
    /**
     * Counts placed widgets of this provider and of StreakIconWidget, looked up by class name, so
     * shared state is only torn down when both counts are zero.
     */
    public static int getAppWidgetCount(Context context) {
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		
		int[] appWidgetIds1 = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), "com.solrotix.droid.sftc.widget.StreakWidget"));
		int[] appWidgetIds2 = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), "com.solrotix.droid.sftc.widget.StreakIconWidget"));
		return appWidgetIds1.length + appWidgetIds2.length;
    }
    
	@Override 
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		boolean connected;
		boolean backgroundDataEnabled;
		boolean previouslyConnected;
		boolean previousBackgroundDataEnabled;
		
    	// These broadcasts are handled here only while a widget exists; every other action, and
    	// these ones with no widgets placed, go to AppWidgetProvider's normal dispatch.
    	if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(action) || ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED.equals(action))
    			&& getAppWidgetCount(context) > 0) {
	        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        
	        // Missing values default to disconnected with background data on, so after onDisabled
	        // removes them, a connected broadcast counts as a change.
	        SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_MULTI_PROCESS);
	        previouslyConnected = prefs.getBoolean("networkConnected", false);
	        previousBackgroundDataEnabled = prefs.getBoolean("backgroundDataEnabled", true);

        	// A connectivity broadcast without the no-connectivity extra counts as connected. The
        	// background-data broadcast carries no such extra, so the active network is asked.
        	connected = ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
        			? !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)
        			: connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        	backgroundDataEnabled = connectivityManager.getBackgroundDataSetting();	        	
        	
        	// Acting only on a change keeps repeated broadcasts for the same state from
        	// rescheduling alarms or restarting the service.
        	if (previouslyConnected != connected || previousBackgroundDataEnabled != backgroundDataEnabled) {
       			Log.d("StreakForTheCash", "StreakWidget->onConnectivityAction, connected: " + connected + ", background data enabled: " + backgroundDataEnabled);
        		
        		// Example: previously disconnected, now connected with background data on; the
        		// hourly alarm starts, the pending disconnect alarm is cancelled, and the branch
        		// below requests an immediate update check.
        		if (connected && backgroundDataEnabled) {
        			startAlarm(context);
        			stopNoNetworkTimeout(context);
        		} else {
        			stopAlarm(context);
        			startNoNetworkTimeout(context);
        		}
        		
        		// Only a move from disconnected to connected triggers an immediate check; a
        		// background-data change alone does not.
        		if (connected && !previouslyConnected) {
        			Intent service = new Intent(context, StreakService.class);
    				service.setAction(StreakService.CHECK_UPDATE_ACTION);
    				context.startService(service);
        		}
        		
        		// The new state is saved for the next comparison; commit writes synchronously.
        		SharedPreferences.Editor edit = prefs.edit();
        		edit.putBoolean("networkConnected", connected);
        		edit.putBoolean("backgroundDataEnabled", backgroundDataEnabled);
        		edit.commit();
        	}
    	} else {
    		super.onReceive(context, intent);
    	}
    }
	
	@Override
	public void onEnabled(Context context) {
		Log.d("StreakForTheCash", "StreakWidget->onEnabled");
		
		super.onEnabled(context);
		
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        
        boolean connected = networkInfo != null && networkInfo.isConnected();
    	boolean backgroundDataEnabled = connectivityManager.getBackgroundDataSetting();	        	
    	
    	// When offline, no disconnect timeout is started here; the saved state lets a later
    	// broadcast detect the change.
    	if (connected && backgroundDataEnabled) {
    		startAlarm(context);
    		stopNoNetworkTimeout(context);
    	}

    	SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_MULTI_PROCESS);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("networkConnected", connected);
		edit.putBoolean("backgroundDataEnabled", backgroundDataEnabled);
		edit.commit();
		
    	Program.getInstance().trackPage("widget", "enabled");
    }
    
    @Override
    public void onDisabled(Context context) {
    	Log.d("StreakForTheCash", "StreakWidget->onDisabled");
    	
    	// The system disables each provider separately, so while widgets of the other provider
    	// remain, nothing is cancelled and the saved state stays.
    	if (getAppWidgetCount(context) < 1) {
    		Intent serviceIntent = new Intent(context, StreakService.class);
    		serviceIntent.setAction(StreakService.CHECK_UPDATE_ACTION);
    		// This matches startAlarm's intent by component and action, so the cancel below stops
    		// the hourly alarm.
    		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
    		alarmManager.cancel(pendingIntent);
    		
    		SharedPreferences prefs = context.getSharedPreferences("widget", Context.MODE_MULTI_PROCESS);
    		SharedPreferences.Editor edit = prefs.edit();
    		edit.remove("networkConnected");
    		edit.remove("backgroundDataEnabled");
            edit.commit();
    	}

    	Program.getInstance().trackPage("widget", "disabled");
    }
    
    @Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
    	Log.d("StreakForTheCash", "StreakWidget->onUpdate");
		
    	ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
        
        // Each update request, whatever the ids, becomes one service start: a disconnect without a
        // connected active network, otherwise a forced update.
        if (ni == null || !ni.isConnected()) {
			Intent service = new Intent(context, StreakService.class);
			service.setAction(StreakService.DISCONNECT_ACTION);
			context.startService(service);
        } else {
			Intent service = new Intent(context, StreakService.class);
			service.setAction(StreakService.FORCE_UPDATE_ACTION);
			context.startService(service);
        }
	}
    
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {    	
    	Log.d("StreakForTheCash", "StreakWidget->onDeleted");
    }

    protected void startAlarm(Context context) {
    	Log.d("StreakForTheCash", "StreakWidget->startAlarm");
    	
		Intent serviceIntent = new Intent(context, StreakService.class);
		serviceIntent.setAction(StreakService.CHECK_UPDATE_ACTION);
		// Request code 0 is shared with the disconnect intent, but the different action keeps the
		// two pending intents apart, so each alarm is cancelled independently.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// The alarm first fires an hour from now and then repeats hourly; ELAPSED_REALTIME does
		// not wake a sleeping device.
		long delay = DateUtils.HOUR_IN_MILLIS;
		alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, delay, pendingIntent);
	}
    
    protected void stopAlarm(Context context) {
    	Log.d("StreakForTheCash", "StreakWidget->stopAlarm");
    	
		Intent serviceIntent = new Intent(context, StreakService.class);
		serviceIntent.setAction(StreakService.CHECK_UPDATE_ACTION);
		// Built the same way as in startAlarm so AlarmManager matches and cancels that alarm.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

    protected void startNoNetworkTimeout(Context context) {
    	Log.d("StreakForTheCash", "StreakWidget->startNoNetworkTimeout");
    	
		Intent serviceIntent = new Intent(context, StreakService.class);
		serviceIntent.setAction(StreakService.DISCONNECT_ACTION);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// A one-shot alarm thirty minutes from now; set replaces an earlier alarm with the same
		// pending intent rather than adding a second one.
		long delay = DateUtils.MINUTE_IN_MILLIS * 30;
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, pendingIntent);
	}
    
    protected void stopNoNetworkTimeout(Context context) {
    	Log.d("StreakForTheCash", "StreakWidget->stopNoNetworkTimeout");
    	
		Intent serviceIntent = new Intent(context, StreakService.class);
		serviceIntent.setAction(StreakService.DISCONNECT_ACTION);
		// Matches the pending intent from startNoNetworkTimeout by its disconnect action.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}
}
