package com.solrotix.droid.sftc.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Robolectric uses this in place of Program. It does what Android does and Robolectric doesn't:
 * binding StreakService creates it and hands its binder to Program's connection.
 */
public class TestProgram extends Program {
	@Override
	public void onCreate() {
		Intent intent = new Intent(this, StreakService.class);
		StreakService service = Robolectric.buildService(StreakService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, StreakService.class),
				service.onBind(intent));
		super.onCreate();
	}
}
