/*
 * Finds the foreground activity by gathering every foreground move since the last checkpoint into
 * a list, then picking one of the last two instead of always the newest. It shares lastEventTime,
 * lastPackageName and lastActivity with its parent. start must run before any poll returns data,
 * and each hit moves the checkpoint just past the chosen event.
 */
package jp.co.obranix.consumer.ifilter.blocker;

import android.app.usage.UsageEvents;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import debug.DebugConfig;

public class UsageEventsActivityChecker extends UsageStatsActivityChecker {
    public UsageEventsActivityChecker(Context context) {
        super(context);
    }

    @Override
    protected ActivityChecker.ActivityInfo2 getCurrentActivity(int mode) {
        // A negative checkpoint means stopped (the initial -1, or set by stop), so no query is
        // made.
        if (this.lastEventTime < 0L) {
            return null;
        } else {
            long now = System.currentTimeMillis();
            // A checkpoint in the future, for example after the clock was set back, is reset
            // through start, and this poll returns nothing.
            if (this.lastEventTime > now) {
                start();
                return null;
            } else {
                List<UsageEventRecord> eventRecordList = new ArrayList<>();
                UsageEvents.Event currentEvent = new UsageEvents.Event();
                UsageEvents events = this.usageStatsManager.queryEvents(this.lastEventTime, now);

                // Only MOVE_TO_FOREGROUND events that have a class name are kept. The list follows
                // queryEvents' time order.
                while (events.getNextEvent(currentEvent)) {
                    if (currentEvent.getClassName() != null && currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        eventRecordList.add(new UsageEventRecord(currentEvent));
                    }
                }

                ActivityChecker.ActivityInfo2 info = new ActivityChecker.ActivityInfo2();
                // With no new event, the previous activity is repeated with status 1, or null is
                // returned if none was ever seen.
                if (eventRecordList.size() == 0) {
                    if (this.lastPackageName == null) {
                        return null;
                    } else if (this.lastActivity == null) {
                        return null;
                    } else {
                        info.packageName = this.lastPackageName;
                        info.className = this.lastActivity;
                        info.status = 1;
                        return info;
                    }
                } else {
                    // The index defaults to the newest event. With two or more events it steps
                    // back to the second-newest, unless that one equals the activity reported last
                    // time. Example: last reported A, new events [B, C]. B differs from A, so B is
                    // returned and the checkpoint moves past B; the next poll sees only [C] and
                    // returns C.
                    int index = eventRecordList.size() - 1;
                    if (eventRecordList.size() > 1) {
                        // step back to the previous event unless it is the activity reported last time
                        if (!Objects.equals(this.lastPackageName, eventRecordList.get(index - 1).getPackageName())
                                || !Objects.equals(this.lastActivity, eventRecordList.get(index - 1).getClassName())) {
                            --index;
                        }
                    }

                    info.packageName = eventRecordList.get(index).getPackageName();
                    info.className = eventRecordList.get(index).getClassName();
                    this.lastPackageName = info.packageName;
                    this.lastActivity = info.className;
                    // Adding 1 keeps the chosen event from being read again, while any later
                    // events stay in the window for the next poll.
                    this.lastEventTime = eventRecordList.get(index).getTimeStamp() + 1L;
                    if (DebugConfig.enabled) {
                        Log.d(this.TAG, info.toString());
                    }

                    return info;
                }
            }
        }
    }

    /**
     * Copies an event's fields, because getNextEvent overwrites the one Event object the loop
     * reuses.
     */
    public static final class UsageEventRecord {
        private long timeStamp;
        private String packageName = "";
        private String className = "";

        public final long getTimeStamp() {
            return this.timeStamp;
        }

        public final String getPackageName() {
            return this.packageName;
        }

        public final String getClassName() {
            return this.className;
        }

        public UsageEventRecord(UsageEvents.Event event) {
            super();
            this.packageName = event.getPackageName();
            this.className = event.getClassName();
            this.timeStamp = event.getTimeStamp();
        }
    }
}
