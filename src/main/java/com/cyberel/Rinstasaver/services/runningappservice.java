/*
 * Job service that reads recent app usage on each run and starts bdownload when Instagram was used
 * last. All the work is done synchronously, so the job reports itself finished at once. On API 24
 * and above it schedules its own next run about a second later under the same job id.
 */
package com.cyberel.Rinstasaver.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import com.cyberel.Rinstasaver.Fragments.zeroFragment;

/**
 * The auto start job: starts the saving service when Instagram is the most recently used app.
 */
public class runningappservice extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        UsageStats lastUsed = null;
        for (UsageStats stats : zeroFragment.getUsageStatsList(this)) {
            // Keeps the entry with the latest last-used time, and on a tie the first entry wins.
            // An empty list leaves lastUsed null, so nothing starts.
            if (lastUsed == null || stats.getLastTimeUsed() > lastUsed.getLastTimeUsed()) {
                lastUsed = stats;
            }
        }
        if (lastUsed != null && lastUsed.getPackageName().equals("com.instagram.android")) {
            startService(new Intent(this, bdownload.class));
        }
        // From API 24 job 1 is one-shot instead of periodic, so each run schedules the next.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Reusing id 1 replaces any pending job 1 rather than adding a second job.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(getPackageName(), runningappservice.class.getName()));
            builder.setMinimumLatency(1000);
            builder.setPersisted(true);
            ((JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE)).schedule(builder.build());
        }
        // false tells the scheduler the work is already finished.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // false means a stopped run is not rescheduled by the scheduler.
        return false;
    }
}
