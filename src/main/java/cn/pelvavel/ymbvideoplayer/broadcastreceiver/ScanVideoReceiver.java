package cn.pelvavel.ymbvideoplayer.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Boot completion and the app's own scan broadcast both start the same background scan service,
 * found by its action string within this app's package.
 */
public class ScanVideoReceiver extends BroadcastReceiver {
	private static final String ACTION = "android.intent.action.BOOT_COMPLETED";
	private static final String ACTION2 = "cn.pelvavel.action.scanvideo";
	@Override
	public void onReceive(Context context, Intent intent) {
		// The two actions differ, so one broadcast starts the service at most once.
		if (intent.getAction().equals(ACTION)) {
			Intent newintent = new Intent();
			newintent.setAction("cn.pelvavel.ymbvideoplayer.service.BACKSCANNER_SERVICE");
			newintent.setPackage(context.getPackageName());
			newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			System.out.println("1111");
			context.startService(newintent);
		}
		if (intent.getAction().equals(ACTION2)) {
			Intent newintent = new Intent();
			newintent.setAction("cn.pelvavel.ymbvideoplayer.service.BACKSCANNER_SERVICE");
			newintent.setPackage(context.getPackageName());
			newintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			System.out.println("2222");
			context.startService(newintent);
		}
	}
}
