/*
 * Carries a message record through plain accessors: id, title, body, link, type, target platform
 * and version, and a display window with a show-once flag.
 */
package com.solrotix.droid.sftc.data;

import java.util.Date;

public class Message {

	String mMessageId;
	boolean mShowOnlyOnce;
	Date mShowStartDate;
	/**
	 * No check keeps the end date after the start date. The Date objects are stored and returned
	 * as passed, so changing one from outside alters the message.
	 */
	Date mShowEndDate;
	String mType;
	String mBody;
	String mTitle;
	/**
	 * Kept as a String, unlike Matchup's URI fields, so nothing is parsed when it is set.
	 */
	String mUrl;
	String mPlatform;
	String mVersion;
	
	public String getMessageId() {
		return mMessageId;
	}
	public void setMessageId(String messageId) {
		this.mMessageId = messageId;
	}
	public boolean getShowOnlyOnce() {
		return mShowOnlyOnce;
	}
	public void setShowOnlyOnce(boolean showOnlyOnce) {
		this.mShowOnlyOnce = showOnlyOnce;
	}
	public Date getShowStartDate() {
		return mShowStartDate;
	}
	public void setShowStartDate(Date showStartDate) {
		this.mShowStartDate = showStartDate;
	}
	public Date getShowEndDate() {
		return mShowEndDate;
	}
	public void setShowEndDate(Date showEndDate) {
		this.mShowEndDate = showEndDate;
	}
	public String getType() {
		return mType;
	}
	public void setType(String value) {
		this.mType = value;
	}
	public String getBody() {
		return mBody;
	}
	public void setBody(String value) {
		this.mBody = value;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String value) {
		this.mTitle = value;
	}
	public String getURL() {
		return mUrl;
	}
	public void setURL(String url) {
		this.mUrl = url;
	}
	public void setPlatform(String value) {
		mPlatform = value;
	}
	public String getPlatform() {
		return mPlatform;
	}
	public void setVersion(String value) {
		mVersion = value;
	}
	public String getVersion() {
		return mVersion;
	}
}
