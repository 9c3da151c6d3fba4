/*
 * Load progress of some data: cannot load, not loaded, in progress, or complete.
 */
package com.solrotix.droid.sftc.control;

public enum LoadingState {
    CannotLoad, NotLoaded, InProgress, Complete
}
