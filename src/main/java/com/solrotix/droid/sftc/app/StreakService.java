/*
 * Refreshes the home-screen streak widgets by loading the signed-in user's matchups for the
 * current Pacific-time day. The intent action chooses the work: a forced update shows loading and
 * loads, a check update loads only when the last refresh is over ten minutes old, and a disconnect
 * shows the no-connection or sign-in state. Results return through a task delegate, which writes
 * the entry to both widget types, passes it to an attached Controller, records the refresh time
 * and stops the service. That time is saved in preferences, so it carries over between service
 * instances. Clients can bind to reach the service and attach a Controller.
 */
package com.solrotix.droid.sftc.app;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.LoadMatchupsTask;
import com.solrotix.droid.sftc.control.LoadingState;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.widget.StreakIconWidget;
import com.solrotix.droid.sftc.widget.StreakWidget;
import com.solrotix.streakforcash.R;

import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StreakService extends Service
{
	public static final String CHECK_UPDATE_ACTION = "com.solrotix.droid.sftc.CHECK_UPDATE_ACTION";
	public static final String FORCE_UPDATE_ACTION = "com.solrotix.droid.sftc.FORCE_UPDATE_ACTION";
	public static final String DISCONNECT_ACTION = "com.solrotix.droid.sftc.DISCONNECT_ACTION";
	protected static final String NO_CONNECTIVITY_COUNTDOWN = "com.solrotix.droid.sftc.NO_CONNECTIVITY_COUNTDOWN";
	/**
	 * Ten minutes gates loads for CHECK_UPDATE_ACTION; thirty minutes decides whether a failure
	 * replaces widget content with an error state.
	 */
	public static final long TEN_MINUTES_IN_MILLIS = 1000 * 60 * 10;
	public static final long THIRTY_MINUTES_IN_MILLIS = 1000 * 60 * 30;
	
	static final NumberFormat STASH_FORMAT;
	static
	{
		DecimalFormatSymbols symbols = new DecimalFormatSymbols();
		symbols.setCurrencySymbol("$");
		// Whole dollars with grouping; with a comma grouping separator, 12500 formats as $12,500.
		STASH_FORMAT = new DecimalFormat("$#,###", symbols);
	}
	static final DecimalFormat STREAK_FORMAT;
	static
	{
		// The sign becomes a letter: 3 formats as W3 and -2 as L2, while 0 takes the positive
		// prefix and gives W0.
		STREAK_FORMAT = new DecimalFormat("#");
		STREAK_FORMAT.setNegativePrefix("L");
		STREAK_FORMAT.setPositivePrefix("W");
	}
	static final DateFormat DATE_FORMAT;
	static
	{
		// Default-locale day and time stamp, used only in the debug text on the widgets.
		DATE_FORMAT = new SimpleDateFormat("EEE. h:mm a");
	}
	
	/**
	 * Overlay chosen by showWidgetState. Active has no overlay of its own, so passing it hides all
	 * four.
	 */
	public enum State
	{
		NoConnection,
		Error,
		SignIn,
		Loading,
		Active
	}
	
	private final IBinder mStreakBinder = new StreakBinder();
	
	/**
	 * Stops beginLoadMatchups from starting a second task while one is InProgress; null until the
	 * first load.
	 */
	private LoadingState mMatchupsLoadState;
	/**
	 * Time of the last successful load. With nothing saved it starts at the epoch, which always
	 * counts as stale.
	 */
	private Date mLastRefreshDate;
	/**
	 * Set by a bound client. When it is null, the SWID comes from default preferences instead.
	 */
	private Controller mController = null;
	
	public void setController(Controller controller) {
		this.mController = controller;
	}
	
	public Controller getController() {
		return mController;
	}
	
	public String getSWID() {
		if (mController != null) {
			return mController.getSWID();
		} else {
			// Returns null if no SWID was ever saved there.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			return prefs.getString("SWID", null);
		}
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// MODE_MULTI_PROCESS makes the read pick up values written from another process.
		SharedPreferences prefs = getSharedPreferences("service", MODE_MULTI_PROCESS);
		long time = prefs.getLong("lastRefreshTime", 0);
		mLastRefreshDate = new Date(time);
	}
	
	@Override
	public void onDestroy()
	{
		if (mLastRefreshDate != null)
		{
			SharedPreferences prefs = getSharedPreferences("service", MODE_MULTI_PROCESS);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong("lastRefreshTime", mLastRefreshDate.getTime());
			// commit writes synchronously, so the time is stored before the service goes away.
			edit.commit();
		}
		super.onDestroy();
	}
	
	/**
	 * Each widget type is updated inside its own try, so a failure on one does not stop the other.
	 */
	public void showWidgetState(State state)
	{
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		try
		{
			ComponentName myStreakWidget = new ComponentName(this, StreakWidget.class);					
			int[] appWidgetIds = mgr.getAppWidgetIds(myStreakWidget);		
			for (int appWidgetId : appWidgetIds)
			{
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_view);
				// Each overlay is visible only for its own state, so at most one shows at a time.
				views.setViewVisibility(R.id.error_view, (state == State.Error ? View.VISIBLE : View.INVISIBLE));
				views.setViewVisibility(R.id.no_internet_view, (state == State.NoConnection ? View.VISIBLE : View.INVISIBLE));
				views.setViewVisibility(R.id.loading_view, (state == State.Loading ? View.VISIBLE : View.INVISIBLE));
				views.setViewVisibility(R.id.sign_in_view, (state == State.SignIn ? View.VISIBLE : View.INVISIBLE));
				// Tapping the body or the sign-in overlay opens SplashActivity; tapping the error
				// or no-internet overlay sends FORCE_UPDATE_ACTION back here to retry.
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
				views.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
				views.setOnClickPendingIntent(R.id.sign_in_view, pendingIntent);
				Intent intent = new Intent(this, StreakService.class);
				intent.setAction(FORCE_UPDATE_ACTION);
				pendingIntent = PendingIntent.getService(this, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.error_view, pendingIntent);
				views.setOnClickPendingIntent(R.id.no_internet_view, pendingIntent);
				
				if (Program.DEBUGGABLE)
				{
					views.setViewVisibility(R.id.debug_text, View.VISIBLE);
					views.setTextViewText(R.id.debug_text, "STATE UPDATE: " + DATE_FORMAT.format(new Date()));
				}
				mgr.updateAppWidget(appWidgetId, views);
			}
		}
		catch(Exception exception){}

		try
		{
			ComponentName myStreakWidget = new ComponentName(this, StreakIconWidget.class);
			int[] appWidgetIds = mgr.getAppWidgetIds(myStreakWidget);
			for (int appWidgetId : appWidgetIds)
			{
				RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_icon_view);
				// The icon widget hides its streak text only for SignIn; other states set no
				// visibility on it.
				if (state == State.SignIn)
				{
					views.setViewVisibility(R.id.icon_streak_text, View.INVISIBLE);
				}				
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
				views.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
				mgr.updateAppWidget(appWidgetId, views);
			}
		}
		catch(Exception exception){}
	}
	
	/**
	 * Writes a loaded entry to both widget types and hides every overlay on the full widget.
	 */
	public void showUserEntryData(UserEntry entry)
	{
		AppWidgetManager mgr = AppWidgetManager.getInstance(this);
		ComponentName myStreakWidget = new ComponentName(this, StreakWidget.class);		
		int[] appWidgetIds = mgr.getAppWidgetIds(myStreakWidget);
		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_view);
			views.setViewVisibility(R.id.error_view, View.INVISIBLE);
			views.setViewVisibility(R.id.no_internet_view, View.INVISIBLE);
			views.setViewVisibility(R.id.loading_view, View.INVISIBLE);
			views.setViewVisibility(R.id.sign_in_view, View.INVISIBLE);
			int color;
			// Streak colour: positive is green, negative red and zero white.
			if (entry.getCurrentStreak() > 0)
			{
				color = Color.GREEN;
			}
			else if (entry.getCurrentStreak() < 0)
			{
				color = Color.RED;
			}
			else
			{
				color = Color.WHITE;
			}
			views.setTextColor(R.id.header_streak_text, color);
			views.setTextViewText(R.id.header_streak_text, STREAK_FORMAT.format(entry.getCurrentStreak()) + " ");
			// Record shown as wins-losses-pushes, for example "5-3-1 ".
			views.setTextViewText(R.id.header_totals_text, entry.getTotalWins() + "-" + entry.getTotalLosses() + "-" + entry.getTotalPushes() + " ");
			// A null stash total or top stash streak gives empty text; the total is converted with
			// intValue before formatting.
			views.setTextViewText(R.id.stash_prize_text, entry.getStashTotal() != null ? STASH_FORMAT.format(entry.getStashTotal().intValue()) : "");
			views.setTextViewText(R.id.stash_leader_text, entry.getTopStashStreak() != null ? entry.getTopStashStreak().toString() : "");
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
			views.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
			if (Program.DEBUGGABLE)
			{
				views.setViewVisibility(R.id.debug_text, View.VISIBLE);
				views.setTextViewText(R.id.debug_text, "ENTRY UPDATE: " + DATE_FORMAT.format(new Date()));
			}
			mgr.updateAppWidget(appWidgetId, views);
		}
		
		myStreakWidget = new ComponentName(this, StreakIconWidget.class);
		appWidgetIds = mgr.getAppWidgetIds(myStreakWidget);
		for (int appWidgetId : appWidgetIds)
		{
			RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_icon_view);
			int color;
			if (entry.getCurrentStreak() > 0)
			{
				color = Color.GREEN;
			}
			else if (entry.getCurrentStreak() < 0)
			{
				color = Color.RED;
			}
			else
			{
				color = Color.WHITE;
			}
			views.setTextColor(R.id.icon_streak_text, color);
			views.setTextViewText(R.id.icon_streak_text, STREAK_FORMAT.format(entry.getCurrentStreak()) + " ");
			// A zero streak hides the icon text, whereas the full widget still shows W0.
			views.setViewVisibility(R.id.icon_streak_text, (entry.getCurrentStreak() != 0 ? View.VISIBLE : View.INVISIBLE));
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, SplashActivity.class), 0);
			views.setOnClickPendingIntent(R.id.widget_view, pendingIntent);
			mgr.updateAppWidget(appWidgetId, views);
		}
	}
	
	/**
	 * Intents that start no load leave the service running; only the task delegate calls stopSelf.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (FORCE_UPDATE_ACTION.equals(intent.getAction())) 
			{
				String swid = getSWID();
				if (swid != null && swid.length() > 0) 
				{
					showWidgetState(State.Loading);
					beginLoadMatchups(swid);
				} 
				else
				{
					showWidgetState(State.SignIn);
				}
			}
			else if (CHECK_UPDATE_ACTION.equals(intent.getAction()))
			{
				// Example: a refresh 9 minutes ago is not before now minus ten minutes, so nothing
				// loads, but at 11 minutes it loads. A missing SWID is skipped silently here,
				// unlike FORCE_UPDATE_ACTION, which shows SignIn.
				if (mLastRefreshDate == null ||  mLastRefreshDate.before(new Date(System.currentTimeMillis() - TEN_MINUTES_IN_MILLIS)))
				{
					String swid = getSWID();
					if (swid != null && swid.length() > 0) 
					{
						beginLoadMatchups(swid);
					}
				}
			}
			else if (DISCONNECT_ACTION.equals(intent.getAction()))
			{
				String swid = getSWID();
				if (swid != null && swid.length() > 0) 
				{
					showWidgetState(State.NoConnection);
				}
				else
				{
					showWidgetState(State.SignIn);
				}
			}
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mStreakBinder;
	}
	
	/**
	 * Returned from onBind so clients can reach this instance, for example to call setController.
	 */
	public class StreakBinder extends Binder
	{
		public StreakService getStreakService()
		{
			return StreakService.this;
		}
	}
	
	private void beginLoadMatchups(String swid)
	{
		// A request arriving while a load is InProgress is dropped, not queued.
		if (mMatchupsLoadState != LoadingState.InProgress)
		{
			mMatchupsLoadState = LoadingState.InProgress;
			// Zeroing every time field below the day gives midnight today in Pacific time as the
			// matchup date.
			Calendar date = new GregorianCalendar(TimeZone.getTimeZone("America/Los_Angeles"));
			date.set(Calendar.AM_PM, Calendar.AM);
			date.set(Calendar.HOUR_OF_DAY, 0);
			date.set(Calendar.HOUR, 0);
			date.set(Calendar.MINUTE, 0);
			date.set(Calendar.SECOND, 0);
			date.set(Calendar.MILLISECOND, 0);
			LoadMatchupsTask task = new LoadMatchupsTask(date, swid);
			task.execute(new LoadMatchupsTaskDelegate());
		}
	}
	
	class LoadMatchupsTaskDelegate implements LoadMatchupsTask.Delegate
	{
		@Override
		public void loadMatchupSuccess(LoadMatchupsTask task)
		{
			// Leaving InProgress lets the next intent start another load.
			mMatchupsLoadState = LoadingState.Complete;
			UserEntry entry = task.getEntry();
			// A null entry still counts as a refresh: the time is updated while the widgets keep
			// their old content.
			if (entry != null)
			{
				showUserEntryData(entry);
				if (mController != null) {
					mController.setEntry(entry);
				}
			}
			mLastRefreshDate = new Date(); 
			stopSelf();
		}
		
		@Override
		public void loadMatchupsFailure(LoadMatchupsTask task)
		{
			mMatchupsLoadState = LoadingState.CannotLoad;
			// Failures within thirty minutes of the last success keep the existing data on screen.
			// Older data is replaced by NoConnection for an IOException and by Error otherwise.
			if (mLastRefreshDate == null ||  mLastRefreshDate.before(new Date(System.currentTimeMillis() - THIRTY_MINUTES_IN_MILLIS)))
			{
				showWidgetState(task.getException() instanceof IOException ? State.NoConnection : State.Error);
			}
			// The service stops after either outcome, and onDestroy then saves mLastRefreshDate.
			stopSelf();
		}
	}
}
