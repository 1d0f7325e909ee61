/*
 * Static entry points that start the app's background work from anywhere using App's context.
 * scheduleWorker and schedule enqueue one CheckConnectWorker run with a delay, start launches
 * CheckConnectionService directly, and the register and report helpers enqueue JobIntentServices
 * after a ten-second Timer delay. All public methods synchronize on the class.
 */
package au.com.selrenor.android.merchant.service;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;
import androidx.work.Constraints;
import androidx.work.Data;

import au.com.selrenor.android.merchant.App;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkRequest;
import androidx.work.WorkManager;

public abstract class ServiceScheduler {

    /**
     * The constraints apply to this single run only; runs the worker re-enqueues for itself have
     * none.
     */
    static synchronized public void scheduleWorker(Constraints constraints, long delay) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckConnectWorker.class)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(App.getAppInstance().getContext()).enqueue(workRequest);
    }

    /**
     * Enqueues one CheckConnectWorker run after delayMs, with inputData as its input (e.g.
     * "onlyCheckVersion").
     */
    static synchronized public void schedule(Data inputData, long delayMs) {
        WorkRequest workRequest = new OneTimeWorkRequest.Builder(CheckConnectWorker.class)
                .setInitialDelay(delayMs, TimeUnit.MILLISECONDS)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(App.getAppInstance().getContext()).enqueue(workRequest);
    }

    /**
     * Starts CheckConnectionService with the given intent; its extras (e.g. "onlyCheckVersion")
     * reach onHandleIntent, and the service then keeps itself scheduled with AlarmManager.
     */
    synchronized public static void start(Intent intent) {
        Context context = App.getAppInstance().getContext();
        intent.setClass(context, CheckConnectionService.class);
        context.startService(intent);
    }

    synchronized public static void startRegisterService(Intent intent) {
        // Job id 2 stays fixed for RegisterInstanceIDService and 3 for ReportConnectionService;
        // JobIntentService needs the same id each time for a given service class.
        enqueueService(RegisterInstanceIDService.class, 10, 2, intent);
    }

    static synchronized void startReportService() {
        enqueueService(ReportConnectionService.class, 10, 3, new Intent());
    }

    /**
     * delay is in seconds: 10 becomes a 10000 ms Timer delay, and exactly 0 enqueues at once on
     * the caller's thread.
     */
    private static void enqueueService(final Class serviceClass, float delay, final int id, final Intent intent) {
        if (delay == 0) {
            JobIntentService.enqueueWork(App.getAppInstance().getContext(), serviceClass, id, intent);
        } else {
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    JobIntentService.enqueueWork(App.getAppInstance().getContext(), serviceClass, id, intent);
                    // Each call makes its own Timer, and cancelling it after the single run lets
                    // its thread end.
                    timer.cancel();
                }
            }, (long) (1000 * delay));
        }
    }

}
