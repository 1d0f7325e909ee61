package au.com.selrenor.android.merchant.service;

import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.work.Constraints;

import au.com.selrenor.android.merchant.App;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import scheduling.OneTimeWorkItem;
import scheduling.WorkItem;
import scheduling.WorkQueue;

public abstract class ServiceScheduler {

    static synchronized public void scheduleWorker(Constraints constraints, long delay) {
        WorkItem workRequest = new OneTimeWorkItem.Builder(CheckConnectWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkQueue.getInstance(App.getAppInstance().getContext()).enqueue(workRequest);
    }

    synchronized public static void startRegisterService(Intent intent) {
        enqueueService(RegisterInstanceIDService.class, 10, 2, intent);
    }

    static synchronized void startReportService() {
        enqueueService(ReportConnectionService.class, 10, 3, new Intent());
    }

    private static void enqueueService(final Class serviceClass, float delay, final int id, final Intent intent) {
        if (delay == 0) {
            JobIntentService.enqueueWork(App.getAppInstance().getContext(), serviceClass, id, intent);
        } else {
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    JobIntentService.enqueueWork(App.getAppInstance().getContext(), serviceClass, id, intent);
                }
            }, (long) (1000 * delay));
        }
    }

}
