/*
 * Checks the main screen's five tabs, restoring the selected tab, listener cleanup on recreation,
 * ad unit requests and page tracking. Each test builds the screen with mainScreen(), clicks tab
 * ids on the decor view, and finds the shown page by its class. The ad controller's interstitial
 * field and the activity's getTabPageForTab are reached through ReflectionHelpers. Renaming either
 * breaks these tests at run time rather than at compile time.
 */
package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.controller;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.solrotix.droid.sftc.control.MegaMobileAdController;
import com.solrotix.droid.sftc.view.LeadersTabPage;
import com.solrotix.droid.sftc.view.MakePickTabPage;
import com.solrotix.droid.sftc.view.MyEntryTabPage;
import com.solrotix.droid.sftc.view.MyGroupsTabPage;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.droid.sftc.view.TabPageBase;
import com.solrotix.streakforcash.R;

import java.beans.PropertyChangeSupport;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainProgramActivityTest {

	@Test
	public void showsEachOfItsFiveTabs() {
		MainProgramActivity activity = mainScreen();
		View root = activity.getWindow().getDecorView();
		// tabs and pages are paired by index, so the two arrays must stay in the same order.
		int[] tabs = {R.id.my_entry_tab, R.id.my_groups_tab, R.id.leaders_tab, R.id.settings_tab, R.id.make_pick_tab};
		Class<?>[] pages = {MyEntryTabPage.class, MyGroupsTabPage.class, LeadersTabPage.class, SettingsView.class,
				MakePickTabPage.class};
		for (int i = 0; i < tabs.length; i++) {
			click(root, tabs[i]);
			assertTrue(pages[i].getSimpleName() + " shown", find(root, pages[i].asSubclass(View.class)).isShown());
		}

		// Re-created with Leaders saved, the screen shows Leaders alone.
		click(root, R.id.leaders_tab);
		Bundle state = new Bundle();
		// State is saved with Leaders selected, and setup(state) hands it to the new screen's
		// create, which must restore that tab.
		activity.onSaveInstanceState(state);
		View again = Robolectric.buildActivity(MainProgramActivity.class, activity.getIntent()).setup(state).get()
				.getWindow().getDecorView();
		assertTrue(find(again, LeadersTabPage.class).isShown());
		assertFalse(find(again, MakePickTabPage.class).isShown());
	}

	@Test
	public void aRecreatedScreenLeavesNoListenersOnTheController() {
		ActivityController<MainProgramActivity> screen = Robolectric.buildActivity(MainProgramActivity.class,
				mainScreen().getIntent()).setup();
		click(screen.get().getWindow().getDecorView(), R.id.my_groups_tab);
		PropertyChangeSupport listeners = controller().getPropertyChange();
		// Counts the controller's listeners with My Groups open. After recreate the count must be
		// unchanged, so the destroyed screen's pages must remove as many listeners as the new ones
		// add.
		int before = listeners.getPropertyChangeListeners().length;
		screen.recreate();
		assertTrue(find(screen.get().getWindow().getDecorView(), MyGroupsTabPage.class).isShown());
		assertEquals(before, listeners.getPropertyChangeListeners().length);
	}

	@Test
	public void asksForTheInterstitialAndEachTabForItsBanner() {
		MainProgramActivity activity = mainScreen();
		PublisherInterstitialAd interstitial = ReflectionHelpers.getField(MegaMobileAdController.getInstance(), "mDfpInterstitialAd");
		assertEquals("/6444/streak/pick", interstitial.getAdUnitId());
		View root = activity.getWindow().getDecorView();
		int[] tabs = {R.id.make_pick_tab, R.id.my_entry_tab, R.id.my_groups_tab, R.id.leaders_tab};
		String[] units = {"pick", "entry", "groups", "leaders"};
		for (int i = 0; i < tabs.length; i++) {
			click(root, tabs[i]);
			TabPageBase page = (TabPageBase) ReflectionHelpers.callInstanceMethod(activity, "getTabPageForTab",
					ReflectionHelpers.ClassParameter.from(int.class, tabs[i]));
			// Each page's banner is expected to be its last child, with an ad unit ending in that
			// tab's name.
			View banner = page.getChildAt(page.getChildCount() - 1);
			assertEquals("/6444/streak/" + units[i], ((PublisherAdView) banner).getAdUnitId());
		}

		// Detached and attached again, a page still has one banner.
		ViewGroup page = find(root, LeadersTabPage.class);
		// Removing and re-adding the page runs its detach and attach. Counting over all children
		// then checks that no second banner was added.
		ViewGroup parent = (ViewGroup) page.getParent();
		parent.removeView(page);
		parent.addView(page);
		int banners = 0;
		for (int i = 0; i < page.getChildCount(); i++)
			banners += page.getChildAt(i) instanceof PublisherAdView ? 1 : 0;
		assertEquals(1, banners);
	}

	@Test
	public void eachTabReportsItsPageToOmniture() {
		MainProgramActivity activity = mainScreen();
		View root = activity.getWindow().getDecorView();
		// Make Pick is never clicked here, yet "makepick" is expected among the tracked pages, so
		// opening the screen on it must be tracked.
		for (int tab : new int[] {R.id.my_entry_tab, R.id.my_groups_tab, R.id.leaders_tab, R.id.settings_tab})
			click(root, tab);
		List<String> pages = Program.getInstance().getOmnitureClient().getAppMeasurement().getTrackedPages();
		for (String page : new String[] {"makepick", "myentry", "groups", "leaders", "settings"})
			assertTrue(page + " in " + pages, pages.contains("ma:espn:sftc:android:" + page));
	}
}
