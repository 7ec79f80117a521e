/*
 * A single static list shared by the whole process: each listener added here gets every pushed
 * message until it is removed.
 */
package com.abc.abc;

import java.util.ArrayList;
import java.util.List;

/**
 * Who hears of pushed messages: PushDemoReceiver hands each one to every listener here.
 */
public class ListenerManager {

	public static List<PushDemoReceiver.NotificationListener> notificationListener =
			new ArrayList<PushDemoReceiver.NotificationListener>();
}
