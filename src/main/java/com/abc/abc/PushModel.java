/*
 * Holds the task and message ids of one push; it is built once per message by PushDemoReceiver and
 * has no setters.
 */
package com.abc.abc;

/**
 * The ids of one pushed message, which its feedback to the push service names.
 */
public class PushModel {

	private String taskid;
	private String messageid;

	public PushModel(String taskid, String messageid) {
		this.taskid = taskid;
		this.messageid = messageid;
	}

	public String getTaskid() {
		return taskid;
	}

	public String getMessageid() {
		return messageid;
	}
}
