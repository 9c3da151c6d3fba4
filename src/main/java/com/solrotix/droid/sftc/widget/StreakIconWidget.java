package com.solrotix.droid.sftc.widget;

/**
 * Second widget provider with the same behaviour as StreakWidget.
 */
public class StreakIconWidget extends StreakWidget {

}
