package com.solrotix.droid.sftc.app;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.solrotix.droid.sftc.view.LeadersTabPage;
import com.solrotix.droid.sftc.view.MakePickTabPage;
import com.solrotix.droid.sftc.view.MyEntryTabPage;
import com.solrotix.droid.sftc.view.MyGroupsTabPage;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.streakforcash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainProgramActivityTest {

	@Test
	public void showsEachOfItsFiveTabs() {
		MainProgramActivity activity = mainScreen();
		View root = activity.getWindow().getDecorView();
		int[] tabs = {R.id.my_entry_tab, R.id.my_groups_tab, R.id.leaders_tab, R.id.settings_tab, R.id.make_pick_tab};
		Class<?>[] pages = {MyEntryTabPage.class, MyGroupsTabPage.class, LeadersTabPage.class, SettingsView.class,
				MakePickTabPage.class};
		for (int i = 0; i < tabs.length; i++) {
			click(root, tabs[i]);
			assertTrue(pages[i].getSimpleName() + " shown", find(root, pages[i].asSubclass(View.class)).isShown());
		}
	}
}
