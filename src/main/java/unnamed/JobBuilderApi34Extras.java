package unnamed;

import android.app.job.JobInfo;

/**
 * The API-34 step after markUserInitiated. API 34 adds no other JobInfo.Builder call (setUserInitiated
 * is its one), and a user-initiated transfer needs none beyond the network type and extras enqueue
 * already sets, so the builder is left as it is.
 */
public final class JobBuilderApi34Extras {
    public static void configure(JobInfo.Builder builder) {
        // Nothing to add on API 34; see the class comment.
    }
}
