/*
 * Schedules one periodic pull job that runs PullJobService, through a lazily created singleton
 * that holds the application context.
 */
package com.bradanix.xdsdk.pull;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.bradanix.xdsdk.utils.LogUtil;

/**
 * 定时拉取推送信息的任务调度
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class JobSchedulerManager {
    private static final String TAG = "JobSchedulerManager";
    /**
     * Scheduling again with this id replaces the existing job, so repeated buildJob calls keep a
     * single pull job.
     */
    public static final int JOB_ID = 0x7075;
    // 周期任务的最小间隔为15分钟
    private static final long PERIOD = 15 * 60 * 1000L;

    private static JobSchedulerManager mJobManager;
    private Context mContext;
    private JobScheduler mJobScheduler;

    private JobSchedulerManager(Context ctx) {
        mContext = ctx.getApplicationContext();
        mJobScheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * The context from the first call is kept; later calls return the same instance whatever
     * context they pass.
     */
    public static JobSchedulerManager getInstance(Context ctx) {
        if (mJobManager == null) {
            mJobManager = new JobSchedulerManager(ctx);
        }
        return mJobManager;
    }

    public void buildJob() {
        JobInfo.Builder builder = new JobInfo.Builder(JOB_ID, new ComponentName(mContext, PullJobService.class));
        builder.setPeriodic(PERIOD);
        // NETWORK_TYPE_ANY makes each run wait until some network is connected.
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        int result = mJobScheduler.schedule(builder.build());
        LogUtil.d(TAG, "schedule pull job: " + (result == JobScheduler.RESULT_SUCCESS));
    }
}
