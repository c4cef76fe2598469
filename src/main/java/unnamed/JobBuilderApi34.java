package unnamed;

import android.app.job.JobInfo;

/**
 * JobInfo.Builder calls that exist from API 34 on.
 */
public final class JobBuilderApi34 {
    public static void markUserInitiated(JobInfo.Builder builder) {
        builder.setUserInitiated(true);
    }
}
