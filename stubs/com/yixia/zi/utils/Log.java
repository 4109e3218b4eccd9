// Stand-in for com.yixia.zi.utils.Log, whose library no registry serves: hands on to android.util.Log.
package com.yixia.zi.utils;

public class Log {

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
	}
}
