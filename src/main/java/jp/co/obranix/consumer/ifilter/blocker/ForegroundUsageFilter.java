/*
 * Polls usage events from the stored query time up to now and keeps, across calls, a list of
 * activities that have come to the foreground and not yet stopped. Each call reports one of them:
 * the recents screen or one of the listed own activities if any is pending, otherwise the oldest
 * pending entry, which is then moved to the back so that several open activities are reported in
 * turn. With nothing pending it falls back to the newest resume seen. The query window start is
 * inherited state, and a clock that moves backwards calls start() and returns null.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import debug.DebugConfig;
import kotlin.jvm.internal.Intrinsics;

/**
 * A specialized UsageEventsActivityChecker class for checking the foreground activity.
 */

public final class ForegroundUsageFilter extends UsageEventsActivityChecker {
    /**
     * Activities that have resumed and have no matching stop yet, in the order first seen, with at
     * most one entry per package and class pair.
     */
    private final List pendingEntries = new ArrayList();

    /**
     * The timestamp of the newest resume seen so far; 0 means no resume has been seen yet.
     */
    private long lastResumeTime;
    /**
     * The package and class of the newest resume; these are only reported when pendingEntries is
     * empty.
     */
    private String lastPackage = "";         // 直前のアプリ
    private String lastClass = "";           // 直前のActivity

	/**
	 * The recents screen class, which is picked ahead of every other pending entry.
	 */
	private final List recentsClasses = Collections.singletonList("com.android.quickstep.RecentsActivity");

    // 優先して採用する自アプリのアクティビティ
    private final List blockActivities = Arrays.asList(new String[]{
        "jp.co.obranix.consumer.ifilter.blocker.BlockActivity",
		"jp.co.obranix.consumer.ifilter.blocker.ForceDialogActivity",
        "jp.co.obranix.consumer.ifilter.blocker.SimpleBlockActivity",
        "jp.co.obranix.consumer.ifilter.browser.BrowserActivity",
        "jp.co.obranix.consumer.ifilter.settingsgate.SettingsGateLimitedActivity",
        "jp.co.obranix.consumer.ifilter.settingsgate.SettingsGateActivity",
    });

/*------------------------------------------------------------------------------------------------*/
    /**
     * Constructor
     *
     * @param context The context instance to use.
     */

    public ForegroundUsageFilter(Context context) {
        super(context);
    }

/*------------------------------------------------------------------------------------------------*/
    /**
     * Check if the foreground activity since the last time the activity was last checked.
     * 最後にチェックした時間よりも新しい時間のアクティビティがあれば、パッケージ名とクラス名を入れたactivityInfoを返す。　アクティビティに変更がない場合、activityInfo.statusは0とする
     *
     * @param interval Not used.
     */

    @Override protected ActivityInfo2 getCurrentActivity(int interval) {

        // A negative query start means nothing can be queried, so null is returned and no state
        // changes.
        if (lastEventTime < 0) {
            return null;
        }

        long currentTime = System.currentTimeMillis();

        // 時刻が変更された場合はリセット
        if (lastEventTime > currentTime) {
            // A stored time ahead of the clock would give an invalid query window, so the state is
            // restarted and nothing is reported this round.
            start();
            return null;
        }

        long lastActiveTime = 0;

        UsageEvents.Event event = new UsageEvents.Event();

        UsageEvents usageEvents = usageStatsManager.queryEvents(lastEventTime, currentTime);

        while (usageEvents.getNextEvent(event)) {

            // Every event read, even one with a null class, moves lastActiveTime, so the next
            // window starts after the newest event in this batch.
            lastActiveTime = event.getTimeStamp();

            if (event.getClassName() == null) continue;

            switch (event.getEventType()) {
                case UsageEvents.Event.MOVE_TO_FOREGROUND:
                    // 同一イベントは重複して保存しない
                    if (event.getTimeStamp() > lastResumeTime) {
                        lastPackage = event.getPackageName();
                        lastClass = event.getClassName();
                        lastResumeTime = event.getTimeStamp();
                    }
                    // A second resume of the same pair adds nothing, so a single stop is enough to
                    // remove it.
                    boolean match = false;
                    for (UsageEventRecord ue : (List<UsageEventRecord>)pendingEntries) {
                        if (Intrinsics.areEqual(ue.getPackageName(), event.getPackageName()) && Intrinsics.areEqual(ue.getClassName(), event.getClassName())) {
                            match = true;
                            break;
                        }
                    }
                    if(!match) pendingEntries.add(new UsageEventRecord(event));
                    break;

                // Only the first matching entry is removed; a stop for a pair that is not pending
                // is ignored.
                case UsageEvents.Event.ACTIVITY_STOPPED:
                    for (UsageEventRecord ue : (List<UsageEventRecord>)pendingEntries) {
                        if (Intrinsics.areEqual(ue.getPackageName(), event.getPackageName()) && Intrinsics.areEqual(ue.getClassName(), event.getClassName())) {
                            pendingEntries.remove(ue);
                            break;
                        }
                    }
                    break;

            }
        }

        // lastEventTime は次回のイベントも含むので同一サマリを重複取得する可能性がある。
        // イベントを重複して処理しないようにするために、lastActiveTime>0の時だけ+1msする。
        if (lastActiveTime   > 0) {
			// For example, if the newest event is at 1000 the next query starts at 1001; if no
			// event was read, the start stays put and the same range is queried again.
			lastEventTime = lastActiveTime + 1;
        }
        ActivityInfo2 activityInfo = null;

        if (pendingEntries.size() != 0) {
            // 最近使ったアプリ画面、または自アプリの指定アクティビティを優先して選択する
            for (UsageEventRecord ue : (List<UsageEventRecord>) pendingEntries) {
				// Entries are scanned in list order and the first one that is either the recents
				// screen or a listed own activity wins; these are never rotated.
				if (recentsClasses.contains(ue.getClassName())) {
                    activityInfo = new ActivityInfo2();
                    activityInfo.packageName = ue.getPackageName();
                    activityInfo.className = ue.getClassName();
                    break;
                }
                // The listed class names only count when the package is exactly this string.
                if (Intrinsics.areEqual(ue.getPackageName(), "jp.co.obranix.business.ifilter.gpr")) {
                    if (blockActivities.contains(ue.getClassName())) {
                        activityInfo = new ActivityInfo2();
                        activityInfo.packageName = ue.getPackageName();
                        activityInfo.className = ue.getClassName();
                        break;
                    }
                }
            }
            // 先頭のエントリを選択し、リストの末尾に回す
            if (activityInfo == null) {
				// For example, with pending [A, B], A is reported with flagged true and the list
				// becomes [B, A], so B is reported next; a single entry gives flagged false and
				// the list stays the same.
				UsageEventRecord ur = (UsageEventRecord)pendingEntries.get(0);
                activityInfo = new ActivityInfo2();
                activityInfo.packageName = ur.getPackageName();
                activityInfo.className = ur.getClassName();
                activityInfo.flagged = pendingEntries.size() > 1;
                pendingEntries.remove(ur);
                pendingEntries.add(ur);
            }

        } else {
            // 前面になったアクティビティがまだない場合はnullを返し、ある場合は最も新しいものを返す
            if (lastResumeTime == 0) return null;

            // The newest resume is reported even if its stop has since been seen.
            activityInfo = new ActivityInfo2();
            activityInfo.packageName = lastPackage;
            activityInfo.className = lastClass;
        }
        // 最後の情報とクラス/パッケージが同じ同一ならば、状態変更なし
        if(Intrinsics.areEqual(activityInfo.packageName, lastPackageName) && Intrinsics.areEqual(activityInfo.className, lastActivity)) activityInfo.status = 0;
        // The reported pair is saved after the status check, so the next call compares against it.
        lastPackageName = activityInfo.packageName;
        lastActivity = activityInfo.className;
        if (DebugConfig.enabled)
            Log.d(TAG, activityInfo.toString());
        return activityInfo;

    }
}
