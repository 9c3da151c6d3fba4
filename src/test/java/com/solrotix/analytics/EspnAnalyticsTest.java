/*
 * Drives the public analytics API end to end under Robolectric: it initialises with a logged-in
 * provider, tracks a page and an event through both modules, swaps in a logged-out provider and
 * tracks a second event. It then reads the Localytics session out of the module manager by
 * reflection and checks the screens, the dimensions of each event and the customer id.
 */
package com.solrotix.analytics;

import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.localytics.android.LocalyticsSession;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The library API: a page and an event tracked through both modules reach the Localytics session. */
@RunWith(RobolectricTestRunner.class)
public class EspnAnalyticsTest {

	/**
	 * A fixed provider whose logged-in flag alone changes the login type; premium, favourites and
	 * alert preferences stay constant.
	 */
	static class Provider implements AnalyticsInitializationDataProvider {
		final boolean mLoggedIn;
		Provider(boolean loggedIn) { mLoggedIn = loggedIn; }
		public String getLocalyticsKey() { return "key"; }
		public String getVisitorId() { return "visitor"; }
		public String getSwid() { return "{SWID}"; }
		/**
		 * Null when logged out; the expected dimensions then show "Logged Out" in that slot.
		 */
		public String getLoginType() { return mLoggedIn ? "Email" : null; }
		public String getOmnitureChannel() { return "channel"; }
		public String getOmnitureAppName() { return "app"; }
		public boolean isLoggedIn() { return mLoggedIn; }
		public boolean isLoggingEnabled() { return false; }
		public boolean isPremiumUser() { return true; }
		public boolean hasFavorites() { return true; }
		public boolean hasAlertPrefs() { return false; }
		public List<String> getExtraCustomDimensions() { return Collections.singletonList("extra"); }
	}

	/** The session that the Localytics module opened, once it has. */
	private static LocalyticsSession session() {
		// Reads private fields by name, so renaming mLocalytics or mSession breaks this lookup.
		Object module = ReflectionHelpers.getField(AnalyticsModuleManager.INSTANCE, "mLocalytics");
		return module == null ? null : ReflectionHelpers.getField(module, "mSession");
	}

	@Test
	public void pageAndEventReachTheLocalyticsSessionWithTheProvidersDimensions() {
		Context context = RuntimeEnvironment.getApplication();
		EspnAnalytics.initializeAnalytics(context, new Provider(true));
		EspnAnalytics.trackPage(context, "home", Collections.singletonMap("section", "top"), EspnAnalyticsTrackingType.OMNITURE_LOCALYTICS);
		Map<String, String> data = Collections.singletonMap("team", "DET");
		EspnAnalytics.trackEvent(context, "pick", data, 1, EspnAnalyticsTrackingType.OMNITURE_LOCALYTICS);
		// The second event must show the new provider's values, proving that updateData reaches
		// the module.
		EspnAnalytics.updateData(context, new Provider(false));
		EspnAnalytics.trackEvent(context, "pick", data, 1, EspnAnalyticsTrackingType.OMNITURE_LOCALYTICS);

		// The modules record asynchronously, so the main looper is run until both trackEvent calls
		// appear; the page is counted as a screen, not as an event.
		waitFor("the events", () -> session() != null && session().getEvents().size() == 2);
		LocalyticsSession session = session();
		assertEquals(Collections.singletonList("home"), session.getScreens());
		String day = AnalyticsUtils.getCurrentDayOfWeek();
		// Expected order: day, login type, favourites "Yes", alert preferences "No", "Insider" for
		// a premium logged-in user, login state, then the extra dimensions.
		assertEquals(List.of(day, "Email", "Yes", "No", "Insider", "Logged In", "extra"), session.getEventDimensions().get(0));
		// Logged out, the same premium provider yields "Trial" and "Logged Out" in both login
		// slots.
		assertEquals(List.of(day, "Logged Out", "Yes", "No", "Trial", "Logged Out", "extra"), session.getEventDimensions().get(1));
		// The customer id comes from the provider's visitor id, not from its SWID.
		assertEquals("visitor", session.getCustomerId());
	}
}
