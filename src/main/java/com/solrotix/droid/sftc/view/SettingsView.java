/*
 * Builds the settings tab: buttons that open web pages, the alerts and entry screens, sign the
 * user in or out, and, outside production, debug tools for crash reports and stored message flags.
 * Each screen opens through the private startActivity helper, which adds slide animations, and
 * most web pages also send an analytics record through trackSection. While active, a property
 * listener keeps the sign-in button's label in step with the controller's sign-in state; activate
 * registers it and deactivate removes it. The hosting context must be an Activity, since
 * startActivity casts it.
 */
package com.solrotix.droid.sftc.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.solrotix.droid.sftc.app.AlertsActivity;
import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.app.OmnitureClient;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.RenameEntryActivity;
import com.solrotix.droid.sftc.app.SplashActivity;
import com.solrotix.droid.sftc.app.WebViewActivity;
import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.SignInState;
import com.solrotix.droid.sftc.onboarding.OnboardingListener;
import com.solrotix.droid.sftc.util.SharedPreferenceHelper;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.Hashtable;

public class SettingsView extends LinearLayout implements TabPage {

	/**
	 * Registered by activate and removed by deactivate; it only reacts to sign-in state.
	 */
	private ControllerAdapter mControllerListener = new ControllerAdapter();

	public SettingsView(Context con, AttributeSet attrs) {
		super(con, attrs);

		LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.settings_view, this);

		Button alertsButton = (Button) findViewById(R.id.alerts_button);
		alertsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Controller controller = Program.getInstance().getController();
				// The stored push registration id decides whether alerts can work at all; without
				// one the user gets an error rather than the alerts screen, signed in or not.
				String regid = SharedPreferenceHelper.getValueSharedPrefs(getContext().getApplicationContext(),
						SharedPreferenceHelper.GCM_PREFS, SplashActivity.PROPERTY_REG_ID, null);
				if (regid == null) {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
					alertBuilder.setTitle("Notifications Error");
					alertBuilder.setMessage("Unable to activate Google notifications for this device");
					alertBuilder.setPositiveButton("OK", new DialogCancelListener());
					alertBuilder.show();
				} else {
					// With a registration id, the alerts screen still needs a signed-in
					// controller; otherwise a dialog asks the user to sign in.
					if (controller.isSignedIn()) {
						Intent i = new Intent();
						i.setClass(getContext(), AlertsActivity.class);
						i.putExtra("title", "Streak Alerts");
						startActivity(i);
					} else {
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
						alertBuilder.setTitle("Sign In Required");
						alertBuilder.setMessage("Please sign in to access your alerts preferences.");
						alertBuilder.setPositiveButton("OK", new DialogCancelListener());
						alertBuilder.show();
					}
				}

			}
		});

		Button signInButton = (Button) findViewById(R.id.sign_in_button);
		signInButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// One button toggles: if the onboarding user manager reports a login, it logs out
				// there and signs the controller out too; otherwise it starts the onboarding flow.
				if (EspnUserManager.getInstance(con).isLoggedIn()) {
					EspnOnboarding.getInstance().logout(con, new OnboardingListener());
					Controller controller = Program.getInstance().getController();
					controller.signOut();
				} else
					EspnOnboarding.getInstance().startOnboardingActivity(con);
			}
		});

		Button entryButton = (Button) findViewById(R.id.entry_button);
		entryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Controller controller = Program.getInstance().getController();
				// Renaming the entry needs a signed-in controller; a signed-out user only sees a
				// dialog.
				if (controller.isSignedIn()) {
					Intent i = new Intent(getContext(), RenameEntryActivity.class);
					startActivity(i);
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
					alertBuilder.setTitle("Sign In Required");
					alertBuilder.setMessage("Please sign in to access your entry.");
					alertBuilder.setPositiveButton("OK", new DialogCancelListener());
					alertBuilder.show();
				}
			}
		});

		Button inviteFriendsButton = (Button) findViewById(R.id.invite_friends_button);
		inviteFriendsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent();
				i.setClass(getContext(), WebViewActivity.class);
				i.putExtra("url", Config.getInstance().getInviteFriendsURL());
				i.putExtra("title", "Invite Friends");
				startActivity(i);

				trackSection("invitefriends");
			}
		});

		Button howToPlayButton = (Button) findViewById(R.id.how_to_play_button);
		howToPlayButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(getContext(), WebViewActivity.class);
				i.putExtra("title", "How to Play");
				i.putExtra("url", Config.getInstance().getHowToPlayURL());
				startActivity(i);
				trackSection("howtoplay");
			}
		});

		Button rulesButton = (Button) findViewById(R.id.rules_button);
		rulesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getContext(), WebViewActivity.class);
				i.putExtra("title", "Official Rules");
				i.putExtra("url", Config.getInstance().getRulesURL());
				startActivity(i);
				trackSection("rules");
			}
		});

		// The feedback link is built once, at construction, so later changes to the alerts token
		// are not reflected. The appended pairs start with an ampersand, so the configured URL
		// must already carry a query; with version name 2.0 and code 15 the version pair reads
		// &version=2.0b15.
		StringBuffer feedbackURL = new StringBuffer(Config.getInstance().getFeedbackURL());
		feedbackURL.append("&version=").append(Uri.encode(Program.APP_VERSION_NAME + "b" + Program.APP_VERSION_CODE));
		feedbackURL.append("&udid=")
				.append(Uri.encode(Program.getInstance().getController().getAlertsToken()));

		// Each of these buttons opens a fixed page in the web view screen and tracks the given
		// section name.
		findViewById(R.id.feedback_button).setOnClickListener(
				new GenericPageOpenerListener(feedbackURL.toString(), "Feedback", "feedback"));

		findViewById(R.id.privacy_policy_button).setOnClickListener(
				new GenericPageOpenerListener(Config.getInstance().getPrivacyPolicyURL(), "Privacy Policy", "privacy"));

		findViewById(R.id.interest_based_ads_button).setOnClickListener(
				new GenericPageOpenerListener(Config.getInstance().getInterestBasedAdsURL(), "Interest-based Ads",
						"interest"));

		findViewById(R.id.terms_of_use_button).setOnClickListener(
				new GenericPageOpenerListener(Config.getInstance().getTermsOfUseURL(), "Terms of Use", "terms"));

		findViewById(R.id.patents_button).setOnClickListener(
				new GenericPageOpenerListener(Config.getInstance().getPatentsURL(), "Patents", "patents"));

		// Debug tools are shown and wired only in non-production builds.
		if (!Config.IS_PRODUCTION) {
			findViewById(R.id.debug_view).setVisibility(View.VISIBLE);

			Button silentCrashButton = (Button) findViewById(R.id.silent_crash_button);
			silentCrashButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					try {
						// The exception is caught right away, so the crash reporter receives a
						// non-fatal report while the app keeps running.
						throw new RuntimeException("Silent Crash Test");
					} catch (Exception e) {
						Crashlytics.logException(e);
						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
						alertBuilder.setMessage("Silent crash sent");
						alertBuilder.setNegativeButton("Close", new DialogCancelListener());
						alertBuilder.show();
					}
				}
			});

			Button crashButton = (Button) findViewById(R.id.crash_button);
			crashButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Thrown uncaught from the click handler, this ends the process.
					throw new RuntimeException("Crash Test");

				}
			});

			Button clearMessagesButton = (Button) findViewById(R.id.clear_messages_button);
			clearMessagesButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Wipes every key in the messages preferences file; commit writes
					// synchronously before the confirmation dialog appears.
					SharedPreferences prefs = getContext().getSharedPreferences("messages", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.clear();
					edit.commit();

					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
					alertBuilder.setMessage("User message flags deleted");
					alertBuilder.setNegativeButton("Close", new DialogCancelListener());
					alertBuilder.show();

				}
			});

		}
		TextView versionView = (TextView) findViewById(R.id.version_label);
		versionView.setText("Version: " + Program.APP_VERSION_NAME + " Build: " + Program.APP_VERSION_CODE);

		versionView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Returns null when the named package is not installed, in which case the tap does
				// nothing.
				Intent intent = getContext().getPackageManager().getLaunchIntentForPackage("org.l6n.sendlog");
				if (intent != null) {
					intent.setType("5|com.google.android.gm.ComposeActivityGmail|#feedback@example.com");

					// The filter keeps this app's debug-level log lines and activity manager info
					// lines and silences all other tags.
					intent.putExtra("filter", "StreakForTheCash:D ActivityManager:I *:S");
					intent.putExtra("android.intent.extra.SUBJECT", "Feedback - STREAK - LOG - Android ["
							+ Program.APP_VERSION_NAME + "b" + Program.APP_VERSION_CODE + "]");

					startActivity(intent);
				}
			}
		});

		// GONE rather than INVISIBLE, so a non-debuggable build leaves no blank space for the
		// label.
		findViewById(R.id.debuggable_label).setVisibility(Program.DEBUGGABLE ? View.VISIBLE : View.GONE);

	}
	
	/**
	 * Sends one analytics record for a settings subsection; the section is appended to three of
	 * the five values. For section howtoplay, channel, prop5 and eVar11 all end in
	 * settings:howtoplay while pageName and eVar13 stay at the settings page.
	 */
	protected void trackSection(String section) {
		Hashtable<String,String> values = new Hashtable<String,String>();
		values.put("channel", "ma:espn:sftc:android:settings:" + section);
		values.put("pageName", "ma:espn:sftc:android:settings");
		values.put("prop5", "ma:espn:sftc:android:settings:" + section);
		values.put("eVar11", "ma:espn:sftc:android:settings:" + section);
		values.put("eVar13", "ma:espn:sftc:android:settings");
		OmnitureClient omniture = Program.getInstance().getOmnitureClient();
		omniture.trackValues(values);		
	}

	@Override
	public void activate() {

		Controller controller = Program.getInstance().getController();
		controller.addPropertyChangeListener(mControllerListener);

		// A synthetic signInState event sets the button label at once, since the listener only
		// hears later changes.
		mControllerListener.propertyChange(new PropertyChangeEvent(controller, "signInState", null,
				controller.getSignInState()));
		
		// The page view itself is tracked with no section, so all five values name the settings
		// page.
		Hashtable<String,String> values = new Hashtable<String,String>();
		values.put("channel", "ma:espn:sftc:android:settings");
		values.put("pageName", "ma:espn:sftc:android:settings");
		values.put("prop5", "ma:espn:sftc:android:settings");
		values.put("eVar11", "ma:espn:sftc:android:settings");
		values.put("eVar13", "ma:espn:sftc:android:settings");
		OmnitureClient omniture = Program.getInstance().getOmnitureClient();
		omniture.trackValues(values);
		
	}

	/**
	 * Sums file sizes depth-first, descending into directories and logging each regular file.
	 * Example: a folder holding files of 100 and 50 bytes and a subfolder with one 25-byte file
	 * returns 175; directories themselves add nothing.
	 */
	public long dumpFileSizes(File[] files) {
		long size = 0;
		for (int n = 0; n < files.length; n++) {

			if (files[n].isDirectory())
				size += dumpFileSizes(files[n].listFiles());
			else {
				size += files[n].length();
				Log.d("StreakForTheCash", "cache file=" + files[n] + ", size=" + files[n].length());
			}

		}
		return size;
	}

	@Override
	public void deactivate() {
		Controller controller = Program.getInstance().getController();
		controller.removePropertyChangeListener(mControllerListener);
	}

	/**
	 * Settings have nothing to reload, so reactivation and refresh checks do nothing.
	 */
	@Override
	public void reactivate() {

	}

	@Override
	public void checkRefresh() {

	}

	/**
	 * Only signInState is handled: Complete shows Sign Out, any other state shows Sign In.
	 */
	class ControllerAdapter implements PropertyChangeListener {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			String key = event.getPropertyName();
			Controller controller = (Controller) event.getSource();

			if ("signInState".equals(key)) {
				Button signInButton = (Button) findViewById(R.id.sign_in_button);
				String signInText = controller.getSignInState() == SignInState.Complete ? "Sign Out" : "Sign In";
				signInButton.setText(signInText);
			}

		}
	}

	/**
	 * Every screen opened from settings goes through here: the slide animation ids ride along as
	 * extras, and the transition is overridden right after startActivity, as the platform
	 * requires. The context cast fails if the view is not hosted by an Activity.
	 */
	private void startActivity(Intent i) {

		i.putExtra("enter_animation", R.anim.slide_right_in);
		i.putExtra("exit_animation", R.anim.slide_right_out);

		Activity activity = (Activity) getContext();
		activity.startActivity(i);
		activity.overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
	}

	/**
	 * Holds one page's URL, title and analytics section, fixed at construction, and opens that
	 * page on each click.
	 */
	class GenericPageOpenerListener implements View.OnClickListener {
		private final String url;
		private final String pageTitle;
		private final String omnitureSection;

		GenericPageOpenerListener(final String url, final String title, final String section) {
			this.url = url;
			pageTitle = title;
			omnitureSection = section;
		}

		@Override
		public void onClick(View v) {
			final Intent intent = new Intent(getContext(), WebViewActivity.class);
			intent.putExtra("url", url);
			intent.putExtra("title", pageTitle);
			startActivity(intent);
			trackSection(omnitureSection);
		}
	}
}
