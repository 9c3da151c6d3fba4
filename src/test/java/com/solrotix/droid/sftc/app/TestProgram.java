package com.solrotix.droid.sftc.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric uses this in place of Program, one for each test. It does what Android does and
 * Robolectric doesn't: binding StreakService creates it and hands its binder to Program's
 * connection; and each test starts like a new process on a device that has been up for an hour
 * (the app compares SystemClock.elapsedRealtime() with a minute ago), without the local
 * broadcast receivers that an earlier test's activities registered.
 */
public class TestProgram extends Program {
	/** The service that binding created, to which the tests hand the intents the app starts it with. */
	public StreakService service;

	@Override
	public void onCreate() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ShadowSystemClock.advanceBy(Duration.ofHours(1));
		Intent intent = new Intent(this, StreakService.class);
		service = Robolectric.buildService(StreakService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, StreakService.class),
				service.onBind(intent));
		super.onCreate();
	}
}
