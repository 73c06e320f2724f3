/*
 * Reports the foreground activity one at a time from usage events. Each query nets resumes against
 * stops in a list local to the call, reports the first remaining activity and moves the window
 * start to just after it. Other activities resumed at the same millisecond are queued and handed
 * out on the following calls before any new query runs. With no new activity the last reported
 * pair is repeated with status 0, and reset empties the queue and moves the window start to now.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import debug.DebugConfig;
import kotlin.jvm.internal.Intrinsics;

/**
 * A specialized UsageEventsActivityChecker class for checking the foreground activity.
 */

public final class QueuedUsageFilter extends UsageEventsActivityChecker {

    /**
     * Filled only with entries that share the timestamp of the reported one and drained one per
     * call, oldest first.
     */
    private final List pendingEntries = new ArrayList();    // 同一タイムスタンプに複数のCLASS情報が存在することがある

/*------------------------------------------------------------------------------------------------*/
    /**
     * Constructor
     *
     * @param context The context instance to use.
     */

    public QueuedUsageFilter(Context context) {
        super(context);
    }

/*------------------------------------------------------------------------------------------------*/
    /**
     * 直前のアクティビティを返す。情報がない場合はnullを返す。
     * @param interval Not used.
     */
    @Override protected ActivityInfo2 getCurrentActivity(int interval) {

        // A negative query start means nothing can be queried, so null is returned.
        if (lastEventTime < 0) {
            return null;

        } else if (pendingEntries.size() > 0)  {
            // Queued entries are served before any query; for example, a queue of [B, C] gives B
            // with flagged true, then C with flagged false.
            ActivityInfo2 activityInfo = new ActivityInfo2();
            activityInfo.packageName = ((UsageEventRecord)pendingEntries.get(0)).getPackageName();
            activityInfo.className = ((UsageEventRecord)pendingEntries.get(0)).getClassName();
            lastPackageName = activityInfo.packageName;
            lastActivity = activityInfo.className;
            if (DebugConfig.enabled) {
                Log.d(TAG, "overlap event.");
                Log.d(TAG, activityInfo.toString());
            }
            pendingEntries.remove(0);
            activityInfo.flagged = (pendingEntries.size() > 0);
            return activityInfo;
        }

        long currentTime = System.currentTimeMillis();

        // 時刻が変更された場合はリセット
        if (lastEventTime > currentTime) {
            // A stored time ahead of the clock would give an invalid window, so the state is
            // restarted and nothing is reported this round.
            start();
            return null;
        }

        // Unlike pendingEntries, this list lives only for one call, so resumes from earlier
        // queries are not remembered here.
        ArrayList history = new ArrayList();

        UsageEvents.Event event = new UsageEvents.Event();

        // lastEventTime は次回のイベントも含むので同一サマリを重複取得する可能性がある
        // ため、ResumeイベントとStopイベントのクラスの組を覚えておき、重複して同一イベントが存在しないようにする。

        UsageEvents usageEvents = usageStatsManager.queryEvents(lastEventTime, currentTime);

        while (usageEvents.getNextEvent(event)) {

            if(event.getClassName() == null) continue;

            switch (event.getEventType()) {
                case UsageEvents.Event.MOVE_TO_FOREGROUND:
                    boolean match = false;
                    for (UsageEventRecord ue : (List<UsageEventRecord>)history) {
                        if (Intrinsics.areEqual(ue.getPackageName(), event.getPackageName()) && Intrinsics.areEqual(ue.getClassName(), event.getClassName())) {
                            match = true;
                            break;
                        }
                    }
                    // A repeated resume of the same pair is kept once, so one stop removes it.
                    if(!match) history.add(new UsageEventRecord(event));
                    break;

                case UsageEvents.Event.ACTIVITY_STOPPED:
                    // Only the first matching entry is removed; a stop for a pair not in the list
                    // is ignored.
                    for (UsageEventRecord ue : (List<UsageEventRecord>)history) {
                        if (Intrinsics.areEqual(ue.getPackageName(), event.getPackageName()) && Intrinsics.areEqual(ue.getClassName(), event.getClassName())) {
                            history.remove(ue);
                            break;
                        }
                    }
                    break;

            }
        }

        ActivityInfo2 activityInfo = null;

        if (history.size() != 0) {

            activityInfo = new ActivityInfo2();
            activityInfo.packageName = ((UsageEventRecord)history.get(0)).getPackageName();
            activityInfo.className = ((UsageEventRecord)history.get(0)).getClassName();
            lastPackageName = activityInfo.packageName;
            lastActivity = activityInfo.className;

            // The window moves just past the first remaining resume, not the newest event, so
            // later events in this range are read again next time; for example, a first entry at
            // 5000 makes the next query start at 5001.
            lastEventTime = ((UsageEventRecord)history.get(0)).getTimeStamp() + 1;
            if (DebugConfig.enabled) {
                Log.d(TAG, activityInfo.toString());
            }
            if(history.size() > 1) {
                // Queued entries from an earlier batch are dropped before the new ones are added.
                pendingEntries.clear();
                for (int i = 1; i < history.size(); i++) {
                    // Only entries with exactly the same timestamp as the reported one are queued;
                    // later ones are found again by the next query, which starts just after it.
                    if (((UsageEventRecord)history.get(0)).getTimeStamp() == ((UsageEventRecord)history.get(i)).getTimeStamp()) {
                        pendingEntries.add(history.get(i));
                    }
                }
                activityInfo.flagged = (pendingEntries.size() > 0);
            }

        } else {
            // If either stored name is null, null is returned instead of repeating them.
            if (lastPackageName != null && lastActivity != null) {
                activityInfo = new ActivityInfo2();
                activityInfo.packageName = lastPackageName;
                activityInfo.className = lastActivity;
                activityInfo.status = 0;
            }

        }

        return activityInfo;

    }

/*------------------------------------------------------------------------------------------------*/
    /**
     * リセット後は重複して同一イベントを取得しないようにlastEventTimeを進める
     */
    @Override protected void reset(){
        lastEventTime = System.currentTimeMillis();
        // Queued entries belong to the old window, so they are discarded along with it.
        pendingEntries.clear();
    }

}
