/*
 * Plain holder pairing a name and group id with a string result callback.
 */
package com.easemob.chat.internal;

import com.easemob.chat.EMResultCallback;

/**
 * 用来做GroupExit listener的adap
 *
 */
public class GroupExitListenerAdapter {
	public String name;
	public String groupId;
	public EMResultCallback<String> callback;
}
