/*
 * Decodes each pushed payload as UTF-8 JSON and hands its fields to every listener in
 * ListenerManager's shared list, together with a PushModel built from the task and message ids. A
 * broadcast with no extras, no payload or text that is not a JSON object ends silently, before any
 * listener runs.
 */
package com.abc.abc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a pushed message as the push SDK delivers it: the extra "payload" holds the bytes of a
 * JSON object with title, content, url and subtype, beside the extras "taskid" and "messageid".
 */
public class PushDemoReceiver extends BroadcastReceiver {

	public interface NotificationListener {
		void onNotificationReceive(String title, String content, String url, String subtype,
				PushModel pushModel);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if ( bundle == null )
			return;
		byte[] payload = bundle.getByteArray("payload");
		if ( payload == null )
			return;

		JSONObject message;
		try {
			message = new JSONObject(new String(payload, "UTF-8"));
		} catch (JSONException | UnsupportedEncodingException e) {
			// A payload that is not a JSON object is dropped.
			return;
		}

		// Bundle.getString with a default gives "" when an id is absent, so a PushModel from this
		// path never holds null.
		PushModel pushModel = new PushModel(bundle.getString("taskid", ""), bundle.getString("messageid", ""));
		for ( NotificationListener listener : ListenerManager.notificationListener ) {
			// optString gives "" for an absent field, so a message with only a title reaches
			// listeners with empty content, url and subtype.
			listener.onNotificationReceive(message.optString("title"), message.optString("content"),
					message.optString("url"), message.optString("subtype"), pushModel);
		}
	}
}
