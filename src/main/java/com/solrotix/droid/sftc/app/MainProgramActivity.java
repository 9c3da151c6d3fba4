/*
 * Hosts the main tabbed screen, where the checked button of a radio-group tab bar decides which
 * page is visible. Pages other than make-pick are built on first selection and dropped again on
 * low memory while hidden. TabBarListener tracks the visible page: it deactivates the old one,
 * then activates, refreshes and shows the new one, and a click on the already-checked tab
 * reactivates it. Sign-in runs through the onboarding library, and local broadcasts registered in
 * onCreate and unregistered in onDestroy report login or logout. These sign the controller in or
 * out, then send any pick held back by showSignInDialogForPick. A stored preference decides
 * whether the back key asks before exit.
 */
package com.solrotix.droid.sftc.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.solrotix.droid.sftc.control.Controller;
import com.solrotix.droid.sftc.control.MegaMobileAdController;
import com.solrotix.droid.sftc.data.Group;
import com.solrotix.droid.sftc.data.UserEntry;
import com.solrotix.droid.sftc.view.DialogCancelListener;
import com.solrotix.droid.sftc.view.LeadersTabPage;
import com.solrotix.droid.sftc.view.MakePickTabPage;
import com.solrotix.droid.sftc.view.MyEntryTabPage;
import com.solrotix.droid.sftc.view.MyGroupsTabPage;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.droid.sftc.view.TabPage;
import com.solrotix.onboarding.espnonboarding.EspnOnboarding;
import com.solrotix.onboarding.espnonboarding.EspnUserManager;
import com.solrotix.streakforcash.R;

public class MainProgramActivity extends BaseActivity {
	
	/**
	 * Created at field initialisation so it already exists when onCreate attaches it to the tabs
	 * and the radio group.
	 */
	private TabBarListener mTabBarListener = new TabBarListener();
	/**
	 * These page fields stay null until the tab is first selected and return to null when
	 * onLowMemory drops a hidden page.
	 */
	private MyEntryTabPage mMyEntryPage;
	private MyGroupsTabPage mMyGroupsPage;
	private LeadersTabPage mLeadersPage;
	private SettingsView mSettingsPage;
	/**
	 * -1 means no pick is waiting for sign-in; showSignInDialogForPick sets both values and
	 * savePicks resets them.
	 */
	private int mMatchupId = -1;
	private int mOpponentId = -1;
	
	@Override
	protected void onCreate(Bundle state) {		
		
		super.onCreate(state);
		Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(hashCode()) + ")->onCreate");

		try {
			setContentView(R.layout.main_activity);
			
			RadioButton tab = (RadioButton)findViewById(R.id.make_pick_tab);
			// Each tab gets the button-level listener so that only the checked tab holds a click
			// listener for reactivation.
			tab.setOnCheckedChangeListener(mTabBarListener);
			
			tab = (RadioButton)findViewById(R.id.my_entry_tab);
			tab.setOnCheckedChangeListener(mTabBarListener);
			
			tab = (RadioButton)findViewById(R.id.my_groups_tab);
			tab.setOnCheckedChangeListener(mTabBarListener);
			
			tab = (RadioButton)findViewById(R.id.leaders_tab);
			tab.setOnCheckedChangeListener(mTabBarListener);
			
			tab = (RadioButton)findViewById(R.id.settings_tab);
			// mSettingsPage is still null at this point, so the tag is null; this tab gets no
			// button-level listener, so clicking it again while selected does not reactivate the
			// page.
			tab.setTag(mSettingsPage);
			
			RadioGroup rg = (RadioGroup) findViewById(R.id.tab_bar);
			rg.setOnCheckedChangeListener(mTabBarListener);
			int checkedButtonId = R.id.make_pick_tab;
			if (state != null) {
				// Uses the tab id that onSaveInstanceState stored, falling back to make-pick.
				checkedButtonId = state.getInt("selectedTab", checkedButtonId);
			}
			// Checking the button fires the radio-group listener, which builds and shows the
			// matching page.
			rg.check(checkedButtonId);
		} catch(OutOfMemoryError error) {
			// end the app with out of memory
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// After either caught error the user can only close the activity, but the receivers
			// and ad below are still set up first.
			builder.setTitle("Memory Error");
			builder.setMessage("The device doesn't have enough memory to run this application, close other applications and try again.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					MainProgramActivity.this.finish();
				}
			});	
			builder.show();
		} catch(Resources.NotFoundException error) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Installation Error");
			builder.setMessage("The installation was unable to be completed. Please uninstall and then re-install the application again.");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {	
				public void onClick(DialogInterface dialog, int which) {
					MainProgramActivity.this.finish();
				}
			});	
			builder.show();
		}
		
		// All three actions lead to the same successfulLogin call; the action only changes the log
		// line.
		IntentFilter  loginIntentFilter = new IntentFilter("LOGIN_SUCCESSFUL");
		loginIntentFilter.addAction("REGISTER_SUCCESSFUL");
		loginIntentFilter.addAction("UPDATE_SUCCESSFUL_INTENT");
		IntentFilter logoutIntentFilter = new IntentFilter("LOGOUT_SUCCESSFUL");
		LocalBroadcastManager.getInstance(this).registerReceiver(mLoginBroadcastReceiver,  loginIntentFilter);
		LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutBroadcastReceiver, logoutIntentFilter);
		
		// Asks the ad controller singleton to show an interstitial over this activity each time it
		// is created.
		MegaMobileAdController.getInstance().showInterstitial(this);
	}

	@Override
	protected void onDestroy() {
		Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(hashCode()) + ")->onDestroy");
		// Matches the two registrations in onCreate so the receivers do not outlive the activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLoginBroadcastReceiver);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutBroadcastReceiver);
		super.onDestroy();
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		// close the exit dialog if it didn't get closed
		removeDialog(R.id.exit_dialog);		
		
		// check for refresh
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		// The visible page is refreshed only while the screen is on.
		if (pm.isScreenOn()) {
			mTabBarListener.checkRefresh();
		}
	}



	/**
	 * invoked when the system is low on memory to allow the app to unload
	 * any unneeded objects so that the app can continue running
	 * 
	 * normally we want to avoid loading and unloading heavy ui elements
	 * and resources, but at this point on low/mid-range devices we need
	 * to maximize long-term memory at any cost.
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(hashCode()) + ")->onLowMemory");

		// Only hidden pages are removed, so the page on screen is kept; a removed page is built
		// again by getTabPageForTab when its tab is next chosen.
		if (mMyEntryPage != null && mMyEntryPage.getVisibility() != View.VISIBLE) {
			((FrameLayout) findViewById(R.id.tab_content_view)).removeView(mMyEntryPage);
			mMyEntryPage = null;
		}
		if (mMyGroupsPage != null && mMyGroupsPage.getVisibility() != View.VISIBLE) {
			((FrameLayout) findViewById(R.id.tab_content_view)).removeView(mMyGroupsPage);
			mMyGroupsPage = null;
		}
		if (mLeadersPage != null && mLeadersPage.getVisibility() != View.VISIBLE) {
			((FrameLayout) findViewById(R.id.tab_content_view)).removeView(mLeadersPage);
			mLeadersPage = null;
		}
		// The settings page lives in the main view rather than in the tab content frame, so it is
		// removed from there.
		if (mSettingsPage != null && mSettingsPage.getVisibility() != View.VISIBLE) {
			((RelativeLayout) findViewById(R.id.main_view)).removeView(mSettingsPage);
			mSettingsPage = null;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(hashCode()) + ")->onSaveInstanceState");
		RadioGroup rg = (RadioGroup) findViewById(R.id.tab_bar);
		if (rg != null) {
			// Saves the checked tab id under the same key onCreate reads back.
			state.putInt("selectedTab", rg.getCheckedRadioButtonId());
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(hashCode()) + ")->onRestoreInstanceState");
		// do nothing, it is restored in onCreate
	}

	@Override
	public void onBackPressed() {
        SharedPreferences sharedPref = getSharedPreferences("view", 0);
        // The default is true, so the exit dialog appears until the user turns it off in that
        // dialog.
        boolean askBeforeExit = sharedPref.getBoolean("ask_before_exit", true);
        if (askBeforeExit) {
			showDialog(R.id.exit_dialog);
        } else {
			finish();
        }
	}

	/**
	 * dummy to prevent clicking things behind the dialog when it displays
	 * @param v
	 */
	public void noClick(View v) {
		
	}

	@Override
	protected Dialog onCreateDialog(final int id, Bundle args) {
		Dialog dialog;
		switch (id) {
		case R.id.exit_dialog:
			// Kept final so the Yes handler reads the checkbox from this same inflated view.
			final View body = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.exit_dialog_view, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// process ask always response
					CheckBox chk = (CheckBox) body.findViewById(R.id.always_ask_checkbox);
					// An unchecked box stores false in the same "view" preferences that
					// onBackPressed reads, so later back presses finish without asking.
					if (chk.isChecked() == false) {
						SharedPreferences prefs = getSharedPreferences("view", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = prefs.edit();
						edit.putBoolean("ask_before_exit", false);
						edit.commit();
					}
					
					// now finish the activity
					finish();
		        }
			});
			builder.setNegativeButton("No", new DialogCancelListener());
			builder.setView(body);
			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id, args);
			break;
		}
	    return dialog;
	}
	
	public void showSignInDialog() {
		// launches the sign-in dialog 
		EspnOnboarding.getInstance().startOnboardingActivity(this);
		
	}
	
	public void showSignInDialogForPick(final int matchupId, final int opponentId) {
		// Stored so that savePicks can send this pick once the login broadcast arrives.
		mMatchupId = matchupId;
		mOpponentId = opponentId;
		// launches the sign-in dialog
		EspnOnboarding.getInstance().startOnboardingActivity(this);
	}
	
	public void showRenameEntryDialog() {
		// launches the rename-entry view
		Intent intent = new Intent(this, RenameEntryActivity.class);
		// Passes the same animation extras that JoinGroupActivity reads when it closes.
		intent.putExtra("enter_animation", 0);
		intent.putExtra("exit_animation", R.anim.push_down_out);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.nothing);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// A successful result must carry a positive "groupId" that matches a group in the
			// entry; any exception, such as null data or a null entry, is caught and the result
			// ignored.
			case R.id.find_group_activity:
				if (resultCode == Activity.RESULT_OK && mMyGroupsPage != null) {
					try {
						int groupId = data.getIntExtra("groupId", 0);
						if (groupId > 0) {
							Controller controller = Program.getInstance().getController();
							UserEntry entry = controller.getEntry();
							// now find that group
							for (Group g : entry.getGroups()) {
								if (g.getGroupId() == groupId) {
									mMyGroupsPage.joinGroupSuccess(g);
									break;
								}
							}
						}
					} catch (Exception e) {
					}
				}
				break;
			case R.id.web_sign_in_activity:
				// Result code 2 carries a failed pick: its matchup, opponent and error are passed
				// to the listener's savePickFailure.
				if (resultCode == 2) {
					// handle call-back, login error
					Controller controller = Program.getInstance().getController();
					int matchupId = data.getIntExtra("matchupId", -1);
					int opponentId = data.getIntExtra("opponentId", -1);
					Exception error = (Exception) data.getSerializableExtra("error");
					mControllerListener.savePickFailure(controller, matchupId, opponentId, error);
				}
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent evt) {
		boolean processed = false;
		switch (keyCode) {
		// The menu key toggles the tab bar between visible and gone and consumes the event.
		case KeyEvent.KEYCODE_MENU:
			View view = findViewById(R.id.tab_bar);
			if (view.getVisibility() == View.VISIBLE) {
				view.setVisibility(View.GONE);
			} else {
				view.setVisibility(View.VISIBLE);
			}
			processed = true;
			break;
		default:
			processed = super.onKeyDown(keyCode, evt);
			break;
		}
		return processed;
	}

	/**
	 * Make-pick comes from the layout, while the other pages are built once, added invisible and
	 * cached in their fields. Tab pages go in at index 0 of the content frame, below the existing
	 * children; settings goes into the main view above the tab bar. An unknown id returns null.
	 */
	private TabPage getTabPageForTab(int tabButton) {
		TabPage page = null;
		switch (tabButton) {
		case R.id.make_pick_tab:
			page = (MakePickTabPage) findViewById(R.id.make_pick_page);
			break;
		case R.id.my_entry_tab:
			page = mMyEntryPage;
			if (page == null) {
				page = new MyEntryTabPage(this, null);
				mMyEntryPage = (MyEntryTabPage) page;
				page.setVisibility(View.INVISIBLE);
				FrameLayout parent = (FrameLayout) findViewById(R.id.tab_content_view);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				parent.addView(mMyEntryPage, 0, params);
			}
			break;
		case R.id.my_groups_tab:
			page = mMyGroupsPage;
			if (page == null) {
				page = new MyGroupsTabPage(this, null);
				mMyGroupsPage = (MyGroupsTabPage) page;
				page.setVisibility(View.INVISIBLE);
				FrameLayout parent = (FrameLayout) findViewById(R.id.tab_content_view);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				parent.addView(mMyGroupsPage, 0, params);
			}
			break;
		case R.id.leaders_tab:
			page = mLeadersPage;
			if (page == null) {
				page = new LeadersTabPage(this, null);
				mLeadersPage = (LeadersTabPage) page;
				page.setVisibility(View.INVISIBLE);
				FrameLayout parent = (FrameLayout) findViewById(R.id.tab_content_view);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				parent.addView(mLeadersPage, 0, params);
			}
			break;
		case R.id.settings_tab:
			page = mSettingsPage;
			if (page == null) {
				page = new SettingsView(this, null);
				mSettingsPage = (SettingsView) page;
				page.setVisibility(View.INVISIBLE);
				RelativeLayout parent = (RelativeLayout) findViewById(R.id.main_view);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
				params.addRule(RelativeLayout.ABOVE, R.id.tab_bar);
				parent.addView(mSettingsPage, params);
			}
			break;
		}
		return page;
	}

	private void successfulLogin(){

		EspnUserManager sm = EspnUserManager.getInstance(getApplicationContext());
		String username = sm.getUsername();
		String swid = getSwid();

		// sign the controller in with the account
		Program program = Program.getInstance();
		Controller controller = program.getController();
		// Signing in happens before savePicks, so any pending pick is saved under the new account.
		controller.signIn(username, swid);
		savePicks();
	}

	private String getSwid() {
		EspnUserManager sm = EspnUserManager.getInstance(getApplicationContext());
		String swid= sm.getEspnCredentialSwid();

		//remove brackets for the acceptable format
		if(swid!= null && swid.startsWith("{") && swid.endsWith("}")){
			int startIndex =  swid.indexOf('{')+1;
			int endIndex = swid.lastIndexOf('}');

			swid = swid.substring(startIndex, endIndex);
		}
		return swid;
	}

	private void savePicks() {
		// The pick is sent only when both ids are set, and both are reset afterwards in every
		// case.
		if (mMatchupId != -1 && mOpponentId != -1) {
			// save the pending pick now that the user has signed in
			Program program = Program.getInstance();
			Controller controller = program.getController();
			controller.beginSavePick(mMatchupId, mOpponentId);
		}
		mMatchupId = -1;
		mOpponentId = -1;
	}

	private void successfulLogout(){

		Program program = Program.getInstance();
		Controller controller = program.getController();
		controller.signOut();
	}

	class TabBarListener implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener {
		/**
		 * Null until the first tab is checked, or after a cleared check.
		 */
		private TabPage mVisiblePage = null;

		public TabPage getVisiblePage() {
			return mVisiblePage;
		}

		public void checkRefresh() {
			if (mVisiblePage != null) {
				mVisiblePage.checkRefresh();
			}
		}

		public void onCheckedChanged(RadioGroup rg, int checkedId) {
			TabPage newVisible = null;
			// A negative id, as after a cleared check, leaves no page, so the current one is
			// simply hidden.
			if (checkedId >= 0) {
				newVisible = getTabPageForTab(checkedId);
			}
			if (mVisiblePage != newVisible) {
				if (mVisiblePage != null) {
					mVisiblePage.setVisibility(View.INVISIBLE);
					mVisiblePage.deactivate();
				}
				mVisiblePage = newVisible;
				if (mVisiblePage != null) {
					Log.d("StreakForTheCash", "MainProgramActivity(" + Integer.toHexString(MainProgramActivity.this.hashCode()) + ")->showView: " + mVisiblePage.getClass().getSimpleName());
					// The page is activated and refreshed before it becomes visible.
					mVisiblePage.activate();
					mVisiblePage.checkRefresh();
					mVisiblePage.setVisibility(View.VISIBLE);
				}
			}
		}

		public void onCheckedChanged(final CompoundButton v, boolean isChecked) {
			if (isChecked) {
				final TabBarListener listener = this;
				// Posting defers the click listener until after the current click, so the click
				// that checks a tab does not also count as a reactivating click.
				v.post(new Runnable() {
					public void run() {
						v.setOnClickListener(listener);
					}
				});
			} else {
				// A tab that loses its check also loses its click listener.
				v.setOnClickListener(null);
			}
		}

		/**
		 * Only the checked tab has this listener, so a click here means the user tapped the tab
		 * already shown.
		 */
		public void onClick(View v) {
			if (mVisiblePage != null) {
				mVisiblePage.reactivate();
			}
		}

	}

	private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if ("LOGIN_SUCCESSFUL".equals(intent.getAction())) {
				Log.d("StreakForTheCash", "received LOGIN_SUCCESSFUL_ACTION");
			} else if ("REGISTER_SUCCESSFUL".equals(intent.getAction())) {
				Log.d("StreakForTheCash", "received REGISTER_SUCCESSFUL_ACTION");
			} else if ("UPDATE_SUCCESSFUL_INTENT".equals(intent.getAction())) {
				Log.d("StreakForTheCash", "received UPDATE_SUCCESSFUL_ACTION");
			} else {
				Log.d("StreakForTheCash", "LoginBroadcastReceiver: received unknown action");
			}
			// Any received action, including an unrecognised one, triggers the login handling.
			successfulLogin();
		}
	};

	private BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			if ("LOGOUT_SUCCESSFUL".equals(intent.getAction())) {
				Log.d("StreakForTheCash", "received LOGOUT_SUCCESSFUL_ACTION");
			} else {
				Log.d("StreakForTheCash", "LogoutBroadcastReceiver: received unknown action");
			}
			// Any received action signs the controller out.
			successfulLogout();
		}
	};
}
