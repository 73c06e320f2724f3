/*
 * Finds the foreground activity from UsageStatsManager events. start sets a checkpoint, each poll
 * reads MOVE_TO_FOREGROUND events since then and reports the newest one while moving the
 * checkpoint past it, and stop turns polling off. When nothing new has arrived, the last activity
 * is repeated with status 1.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import debug.DebugConfig;

class UsageStatsActivityChecker extends ActivityChecker {
	/**
	 * Query start time in wall-clock milliseconds. It is -1 while stopped.
	 */
	protected long lastEventTime;
	protected UsageStatsManager usageStatsManager;
	protected String lastPackageName;

	UsageStatsActivityChecker(Context context) {
		super(context);
		this.lastEventTime = -1L;
		usageStatsManager = (UsageStatsManager)context.getSystemService(Context.USAGE_STATS_SERVICE);
	}

    void start() {
		// Wall-clock time minus time since boot is the boot moment, so the first poll covers
		// events since boot. It is clamped at 0.
		long time = System.currentTimeMillis() - SystemClock.elapsedRealtime();
		lastEventTime = (time < 0 ? 0 : time);
		if(DebugConfig.enabled) Log.d(TAG, "start");
	}

    void stop() {
		lastEventTime = -1;
		if(DebugConfig.enabled) Log.d(TAG, "stop");
	}

	ActivityInfo2 getCurrentActivity(int mode) {
		if( lastEventTime < 0 ) return null;
		long now = System.currentTimeMillis();
		if( lastEventTime > now ) {
			start();
			return null;
		}

		UsageEvents.Event ev = new UsageEvents.Event();
		ActivityInfo2 ai = new ActivityInfo2();
		UsageEvents events = usageStatsManager.queryEvents(lastEventTime, now);
		// Each qualifying event overwrites ai, so the newest one wins. The checkpoint moves past
		// each event as it is read.
		while( events.getNextEvent(ev) ) {
			if( ev.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND ) continue;
			if( ev.getClassName() == null ) continue;
			ai.packageName = ev.getPackageName();
			ai.className = ev.getClassName();
			lastEventTime = ev.getTimeStamp() + 1;
		}

		// No new foreground event: repeat the stored activity with status 1, or return null if
		// none is stored yet.
		if( ai.packageName == null ) {
			if( lastPackageName == null || lastActivity == null)
				return null;
			ai.packageName = lastPackageName;
			ai.className = lastActivity;
			ai.status = 1;
		}
		else {
			// A fresh hit is remembered here for the repeat case, and keeps the default status 2.
			lastPackageName = ai.packageName;
			lastActivity = ai.className;
			if(DebugConfig.enabled) Log.d(TAG, ai.toString());
		}
		return ai;
	}
}
