/*
 * Runs each scheduled alert poll on its own thread, since onStartJob is called on the main thread,
 * and reports the job finished when the poll returns or throws.
 */
package ir.ixbezo.panel;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class NativeAlertsJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters parameters) {
        Thread worker = new Thread(() -> {
            try {
                NativeAlerts.poll(getApplicationContext());
            } finally {
                jobFinished(parameters, false);
            }
        }, "ixbezo-native-alerts");
        worker.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        // True asks the scheduler to reschedule when the system stops the job early.
        return true;
    }
}
