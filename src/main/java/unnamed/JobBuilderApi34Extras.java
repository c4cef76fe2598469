package unnamed;

import android.app.job.JobInfo;

/**
 * The builder step that follows markUserInitiated on API 34+.
 */
public final class JobBuilderApi34Extras {
    /**
     * A user-initiated transfer runs at the top priority, which only user-initiated and expedited
     * jobs may take.
     */
    public static void configure(JobInfo.Builder builder) {
        builder.setPriority(JobInfo.PRIORITY_MAX);
    }
}
