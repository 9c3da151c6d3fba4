package com.solrotix.droid.sftc.control;

import static com.solrotix.droid.sftc.StandIn.loadedController;
import static com.solrotix.droid.sftc.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.solrotix.droid.sftc.app.Config;
import com.solrotix.droid.sftc.data.Matchup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerRequestsTest {

	@Test
	public void configThenMatchupsAtStart() {
		Controller controller = loadedController();
		assertTrue(Config.getInstance().getBaseURL().endsWith("/streak/api/"));
		assertEquals("/6444/streak", Config.getInstance().getAdUnitId());
		assertNotNull(controller.getMatchupDate());
		boolean open = false, locked = false, fin = false;
		for (Matchup m : controller.getMatchupList()) {
			open |= !m.isLocked();
			locked |= m.isLocked() && !m.isFinal();
			fin |= m.isFinal();
		}
		assertTrue(open && locked && fin);
	}
}
