/*
 * A plain View built from a context alone, with no drawing or behaviour beyond View's own.
 */
package com.abc.abc;

import android.content.Context;
import android.view.View;

/**
 * The view that MainActivity.setView creates with the activity.
 */
public class WindowView extends View {

	public WindowView(Context context) {
		super(context);
	}
}
