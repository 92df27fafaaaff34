package com.lorvotix.components;

import android.content.Context;

/**
 * Looks resources up by name, so that they resolve in the host app's package.
 */
public class Resources {
	/**
	 * The id of "type.name" (for example "layout.gm__main") in the context's package, or 0 when
	 * there is no such resource.
	 */
	public static int fromStr(Context context, String name) {
		int dot = name.indexOf('.');
		return context.getResources().getIdentifier(name.substring(dot + 1), name.substring(0, dot), context.getPackageName());
	}
}
