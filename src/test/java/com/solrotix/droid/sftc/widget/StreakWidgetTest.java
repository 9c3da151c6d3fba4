/*
 * Checks the home-screen StreakWidget through Robolectric's ShadowAppWidgetManager while the app
 * is signed out, signed in, signed out from Settings and signed in as a second user. The widget is
 * kept current through StreakService, but Robolectric only records the service intents the app
 * starts. deliverToService replays those intents into the test program's service, and each widget
 * creation is followed by such a delivery.
 */
package com.solrotix.droid.sftc.widget;

import static com.solrotix.droid.sftc.StandIn.click;
import static com.solrotix.droid.sftc.StandIn.find;
import static com.solrotix.droid.sftc.StandIn.logIn;
import static com.solrotix.droid.sftc.StandIn.mainScreen;
import static com.solrotix.droid.sftc.StandIn.texts;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import com.solrotix.droid.sftc.app.MainProgramActivity;
import com.solrotix.droid.sftc.app.Program;
import com.solrotix.droid.sftc.app.TestProgram;
import com.solrotix.droid.sftc.view.MyEntryTabPage;
import com.solrotix.droid.sftc.view.SettingsView;
import com.solrotix.streakforcash.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** Jobs: the home-screen widget, kept up to date by the app and by StreakService. */
@RunWith(RobolectricTestRunner.class)
public class StreakWidgetTest {

	/** Hands the service the intents the app started it with, as Android would. */
	private static void deliverToService() {
		// getNextStartedService hands back the recorded intents one at a time and gives null once
		// none is left, so the loop drains them in order; each is passed with flags 0 and the same
		// start id 1.
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			((TestProgram) Program.getInstance()).service.onStartCommand(intent, 0, 1);
	}

	@Test
	public void showsTheEntryAfterALoadSignInAfterSignOutAndLoadsOnForceUpdate() {
		MainProgramActivity activity = mainScreen();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
		int widgetId = widgets.createWidget(StreakWidget.class, R.layout.widget_view);
		// The service intents sent when the widget was created are delivered before its view is
		// read.
		deliverToService();
		View widget = widgets.getViewFor(widgetId);
		assertEquals("signed out", View.VISIBLE, widget.findViewById(R.id.sign_in_view).getVisibility());

		View root = activity.getWindow().getDecorView();
		click(root, R.id.my_entry_tab);
		click(find(root, MyEntryTabPage.class), R.id.sign_in_button);
		logIn("streakmaster");
		click(root, R.id.make_pick_tab);
		// The widget is checked after leaving My Entry for Make Pick; its text is a streak line
		// then a record line, here W3 and 3-0-1.
		waitFor("the entry on the widget", () -> texts(widgets.getViewFor(widgetId)).contains("W3 \n3-0-1"));

		click(root, R.id.settings_tab);
		// While signed in, this Settings button signs out, and the widget shows its sign-in view
		// at once with no wait.
		click(find(root, SettingsView.class), R.id.sign_in_button);
		assertEquals(View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.sign_in_view).getVisibility());

		click(find(root, SettingsView.class), R.id.sign_in_button);
		logIn("luckyguess");
		// A second widget starts the service again; once its intents are delivered, the first
		// widget shows its loading view until the second user's entry arrives.
		widgets.createWidget(StreakWidget.class, R.layout.widget_view);
		deliverToService();
		assertEquals("loading", View.VISIBLE, widgets.getViewFor(widgetId).findViewById(R.id.loading_view).getVisibility());
		waitFor("Lucky Guess's entry", () -> texts(widgets.getViewFor(widgetId)).contains("W1 \n1-1-0"));
	}
}
