package com.igexin.sdk;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the push SDK's manager, whose push service can't be had here. There is no
 * server: initialize marks the SDK started, and sendFeedbackMessage records the feedback it is
 * given, sent only once the SDK is started.
 */
public class PushManager {

	private static final PushManager sInstance = new PushManager();

	private Context mContext;

	/**
	 * Feedback sent so far, each as "taskid messageid actionid".
	 */
	public final List<String> sentFeedback = new ArrayList<String>();

	public static PushManager getInstance() {
		return sInstance;
	}

	public void initialize(Context context) {
		mContext = context;
	}

	/**
	 * The context the SDK was started with, or null before initialize.
	 */
	public Context initializedContext() {
		return mContext;
	}

	public boolean sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
		if ( mContext == null )
			return false;
		sentFeedback.add(taskid + " " + messageid + " " + actionid);
		return true;
	}
}
