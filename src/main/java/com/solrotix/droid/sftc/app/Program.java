/*
 * Application subclass that sets up shared app state. In the package's main process only, onCreate
 * builds the Controller, registers a ControllerAdapter, starts it, creates the OmnitureClient and
 * binds StreakService; in any other process getController and getOmnitureClient return null. The
 * constructor stores the instance for static access. ControllerAdapter reacts to controller
 * callbacks: after a config load it saves the config and starts onboarding, after matchups it
 * pushes the entry to the bound service and reloads messages at most once a day, and on sign out
 * it resets the widget. trackPage builds page and channel names for OmnitureClient.trackValues.
 */
package com.solrotix.droid.sftc.app;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.IBinder;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.comscore.analytics.comScore;
import com.crashlytics.android.Crashlytics;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.ControllerListenerAdapter;
import com.solrotix.droid.sftc.data.Matchup;
import com.solrotix.droid.sftc.data.Message;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.onboarding.OnboardingListener;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;

import io.fabric.sdk.android.Fabric;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class Program extends Application {

	private static final String TAG = "Program";
	
	class ControllerAdapter extends ControllerListenerAdapter {
		/**
		 * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
		 */
		private static final long ONE_DAY = 24 * 60 * 60 * 1000;
		/**
		 * Starts at creation time, so no message load runs for the first day unless a failure or
		 * sign out sets this to null.
		 */
		private Date mLastMessageLoad = new Date();

		/**
		 * Reloads when the last load is unknown (null) or older than one day: a load 25 hours ago
		 * is before now minus 24 hours and triggers one, a load 23 hours ago does not.
		 */
		public void checkLoadMessages(Controller controller) {
			if (mLastMessageLoad == null || mLastMessageLoad.before(new Date(System.currentTimeMillis() - ONE_DAY))) {
				controller.beginLoadMessages();
			}
		}

		@Override
		public void configLoadSuccess(Controller controller) {
			Config.getInstance().save(Program.this);
			EspnOnboarding.initialize(Program.this, "com.solrotix.streakforcash", true, new OnboardingListener());
		}

		@Override
		public void loadMatchupsSuccess(Controller controller, Calendar day, List<Matchup> matchups, UserEntry entry) {
			// The service is only set between connect and disconnect, and the entry can be null,
			// so either check can skip the update.
			if (mStreakService != null && entry != null) {
				mStreakService.showUserEntryData(entry);
			}
			checkLoadMessages(controller);
		}

		@Override
		public void loadMatchupsFailure(Controller controller, Exception ex) {
		}

		@Override
		public void loadMessagesSuccess(Controller controller, List<Message> messages) {
			mLastMessageLoad = new Date();
		}

		@Override
		public void loadMessagesFailure(Controller controller, Exception ex) {
			// Null makes the next matchups success retry the message load at once.
			mLastMessageLoad = null;
		}

		@Override
		public void signInSuccess(Controller controller) {
		}

		@Override
		public void signOut(Controller controller) {
			if (mStreakService != null) {
				mStreakService.showWidgetState(StreakService.State.SignIn);
			}
			// Also forces a message reload after the next successful matchups load for whoever
			// signs in next.
			mLastMessageLoad = null;
		}
	}

	/**
	 * Binding callbacks that set and clear mStreakService; mController is assigned before
	 * bindService, so it is set when the service receives it here.
	 */
	class StreakServiceConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mStreakService = ((StreakService.StreakBinder) service).getStreakService();
			mStreakService.setController(mController);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mStreakService = null;
		}
		
	}

	private Controller mController;
	private StreakService mStreakService = null;
	private ServiceConnection mStreakServiceConnection;

	/**
	 * Set in the constructor, which runs before onCreate, so anything built during onCreate can
	 * already use getInstance.
	 */
	private static Program sInstance;
	private OmnitureClient mOmnitureClient;

	public static Program getInstance() {
		return sInstance;
	}

	public Program() {
		sInstance = this;
	}

	public Controller getController() {
		return mController;
	}

	public OmnitureClient getOmnitureClient() {
		return mOmnitureClient;
	}
	
	public void trackPage(String pageName, String subChannel) {
		StringBuffer pageNameBuff = new StringBuffer("ma:espn:sftc:android:");
		pageNameBuff.append(pageName);
		final String fullPageName = pageNameBuff.toString();
		
		// For trackPage("settings", "rename") the page name ends in ":settings" and the channel in
		// ":settings:rename"; with no sub-channel both are the same string.
		if (subChannel != null) {
			pageNameBuff.append(':').append(subChannel);
		}
		final String fullChannelName = pageNameBuff.toString();
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("channel", fullChannelName);
		params.put("pageName", fullPageName);
		params.put("prop5", fullChannelName);
		params.put("eVar11", fullChannelName);
		params.put("eVar13", fullPageName);
		// mOmnitureClient is only created in the main process.
		mOmnitureClient.trackValues(params);
	}
	
	public void trackPage(String pageName) {
		trackPage(pageName, null);
	}

	@Override
	public void onCreate() {
		// Loaded before anything below reads it, including the crash reporting check.
		Config.getInstance().load(this);
		Config.IS_PRODUCTION = true;
		// These statics are filled before the OmnitureClient is created, because its reset reads
		// APP_VERSION_NAME.
		DEBUGGABLE = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		PACKAGE_NAME = getPackageName();
		PackageManager pmgr = getPackageManager();
		try {
			PackageInfo pinfo = pmgr.getPackageInfo(getPackageName(), 0);
			APP_VERSION_NAME = pinfo.versionName;
			APP_VERSION_CODE = pinfo.versionCode;
		} catch (NameNotFoundException ex) {
			// On failure the version name stays null and the code stays 0, so the user agent
			// string ends in 0.
			Log.e("StreakForTheCash", ex.getMessage(), ex);
		}
		USER_AGENT_STRING = "Android " + android.os.Build.VERSION.RELEASE + "; " + android.os.Build.MODEL + "; "
				+ APP_VERSION_CODE;

		// onCreate runs in every process of the app; only the one whose name equals the package
		// name sets up the controller, tracking and service.
		boolean masterProcess = isProcess(getPackageName());
		if (masterProcess) {
			mController = new Controller(this);
			mController.addControllerListener(new ControllerAdapter());
			CookieSyncManager.createInstance(this);
			mController.init();
			mOmnitureClient = new OmnitureClient(this);
			// Start the streak service as soon as the application is created.
			mStreakServiceConnection = new StreakServiceConnection();
			// BIND_AUTO_CREATE creates the service if it is not running; the connection arrives
			// later, so mStreakService is null until then.
			bindService(new Intent(this, StreakService.class), mStreakServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Runs in every process, unlike the block above.
		comScore.setAppContext(this);
		boolean enableCrashlytics = Config.getInstance().useCrashlytics();
		if (enableCrashlytics) {
			Log.d(TAG, "crashlytics enabled");
			Fabric.with(this, new Crashlytics());
			// The user identifier is only set if the user is already logged in when the app
			// starts.
			if (EspnUserManager.getInstance(this).isLoggedIn()) {
				Crashlytics.setUserIdentifier(EspnUserManager.getInstance(this).getEspnCredentialSwid());
			}
		} else {
			Log.d(TAG, "crashlytics disabled");
		}

		super.onCreate();
	}

	public static boolean DEBUGGABLE;
	public static int APP_VERSION_CODE;
	public static String APP_VERSION_NAME;
	public static String USER_AGENT_STRING;
	public static String PACKAGE_NAME;

	/**
	 * Returns true only if a running process has this process's pid and exactly the given name.
	 */
	private boolean isProcess(String name) {
		
		final ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
				Context.ACTIVITY_SERVICE);
		final List<RunningAppProcessInfo> processInfos = activityManager.getRunningAppProcesses();
		boolean isProcess = false;
		for (RunningAppProcessInfo processInfo : processInfos) {
			if (android.os.Process.myPid() == processInfo.pid && name.equals(processInfo.processName)) {
				isProcess = true;
				break;
			}
		}
		return isProcess;
	}

}
