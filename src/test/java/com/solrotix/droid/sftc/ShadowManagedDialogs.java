package com.solrotix.droid.sftc;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds a managed dialog with onCreateDialog(int) only, so the
 * app's onCreateDialog(int, Bundle) never runs. This lets Android's own managed-dialog code run,
 * as it does on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ActivityReflector.class, mActivity).showDialog(id, args);
	}

	@Implementation
	protected void showDialog(int id) {
		reflector(ActivityReflector.class, mActivity).showDialog(id, null);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ActivityReflector.class, mActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ActivityReflector.class, mActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
