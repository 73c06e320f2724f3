/*
 * Runs background jobs by id: 0 triggers auto-activation when not authenticated, 1 refreshes the
 * block state through AppWatcher, 2 sends logs, 3 keeps ResidentService alive, and 4 broadcasts to
 * AuthChecker. scheduleJob builds the JobInfo for an id and onStartJob dispatches on that id.
 * Synchronous cases call jobFinished and return false, while ids 1 and 2 return true so the job
 * stays open for work started elsewhere.
 */
package jp.co.obranix.consumer.ifilter.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.obranix.consumer.ifilter.ars3client.AuthChecker;
import jp.co.obranix.consumer.ifilter.blocker.AppWatcher;
import jp.co.obranix.consumer.ifilter.http_client.AutoActivate;
import jp.co.obranix.consumer.ifilter.logs.SendLogManager;
import jp.co.obranix.consumer.ifilter.util.AppUtil;

import variant.BuildVariant;

public class NWJobService extends JobService {

    public static void cancelJob(Context context, int id) {
        ((JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(id);
    }

    /**
     * Job 3 persists across reboots with no network requirement; every other id needs some
     * network. A negative minLatencyMs sets no minimum delay, so -1 from AutoStarter runs as soon
     * as a network is available.
     */
    public static void scheduleJob(Context context, int id, long minLatencyMs) {
        JobScheduler scheduler = (JobScheduler)context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, NWJobService.class));
        if (id == 3) builder.setPersisted(true);
        else builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        if (0<=minLatencyMs) builder.setMinimumLatency(minLatencyMs);
        // Scheduling an id that is already pending replaces that job.
        scheduler.schedule(builder.build());
    }

    public NWJobService() {
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        switch (params.getJobId()) {
        case 0:
            if (BuildVariant.isAutoActivateEnabled()) {
                if (!AppUtil.isAuthenticated()) {
                    sendBroadcast(new Intent("ACTIVATE", null, this, AutoActivate.class));
                }
            }
            jobFinished(params, false);
            return false;
        case 1:
            // With flags at 0 there is nothing to update, so the job ends without a retry.
            if (AppWatcher.getInstance().getFlags() == 0) {
                jobFinished(params, false);
                return false;
            }
            (new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean done = AppWatcher.getInstance().updateBlockState(false);
                    // A false result from updateBlockState asks the scheduler to retry the job.
                    jobFinished(params, !done);
                }
            })).start();
            break;
        case 2:
            SendLogManager.scheduleSend(0, this, params);
            break;
        case 3:
            // While ResidentService runs, job 3 is re-armed 15 seconds out, giving a repeating
            // check. If the service is not running it is started instead, and the chain stops
            // until job 3 is scheduled again.
            if (ResidentService.isRunning()) {
                Log.d("NWJobService", "reset timer");
                scheduleJob(this, 3, 15000L);
            }
            else {
                Log.d("NWJobService", "service start");
                ResidentService.startResidentService(this, 0);
            }
            jobFinished(params, false);
            return false;
        case 4:
            sendBroadcast(new Intent(null, null, this, AuthChecker.class));
            jobFinished(params, false);
            return false;
        }
        // True keeps the job open for the async paths, which call jobFinished themselves; an
        // unknown id stays open with no such call.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks the scheduler to reschedule a job that was stopped before it
        // finished.
        return true;
    }
}
