/*
 * Sign-in progress as two states, None and Complete.
 */
package com.solrotix.droid.sftc.control;

public enum SignInState {
	None,
	Complete
}
