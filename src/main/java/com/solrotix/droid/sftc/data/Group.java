/*
 * Describes a group: id, name, motto, password, logo link, size, private-access and admin flags,
 * and a message, all filled in through setters. Instances can be serialized and sort by name
 * through compareTo. In equals and in hash-based collections they match by id alone.
 */
package com.solrotix.droid.sftc.data;

import java.io.Serializable;

public class Group implements Serializable, Comparable<Group> {

	/**
	 * Fixed version tag for Java serialization. A stream written under one value fails to read
	 * under another.
	 */
	private static final long serialVersionUID = 1L;
	
	private int mGroupId;
	private String mName;
	private String mMotto;
	private String mPassword;
	private String mLogoURL;
	private int mSize;
	private boolean mPrivateAccess;
	private String mMessage;
	private boolean mAdmin;

	
	public int getGroupId() {
		return mGroupId;
	}

	public void setGroupId(int groupId) {
		this.mGroupId = groupId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getMotto() {
		return mMotto;
	}

	public void setMotto(String motto) {
		this.mMotto = motto;
	}
	
	public String getPassword() {
		return mPassword;
	}
	
	public void setPassword(String value) {
		mPassword = value;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		this.mSize  = size;
	}

	public boolean isPrivateAccess() {
		return mPrivateAccess;
	}

	public void setPrivateAccess(boolean privateAccess) {
		this.mPrivateAccess = privateAccess;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		this.mMessage = message;
	}

	public String getLogoURL() {
		return mLogoURL;
	}

	public void setLogoURL(String logoURL) {
		this.mLogoURL = logoURL;
	}
	
	public boolean getAdmin() {
		return mAdmin;
	}
	
	public void setAdmin(boolean value) {
		mAdmin = value;
	}

	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Throws NullPointerException when either name is null. Ordering uses the name while equality
	 * uses the id, so two groups with one name and different ids compare as 0 yet are not equal.
	 */
	@Override
	public int compareTo(Group arg) {
		return mName.compareTo(arg.getName());
	}
	
	// groups are equal when their ids match
	@Override
    public boolean equals(Object obj) {
        return (obj instanceof Group) && (((Group) obj).getGroupId() == getGroupId());
    }

    /**
     * Returns the id, which keeps it in step with equals: equal groups always share a hash.
     */
    @Override
    public int hashCode() {
        return getGroupId();
    }

}
