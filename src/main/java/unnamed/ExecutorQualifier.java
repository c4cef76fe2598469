package unnamed;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks the background Executor binding.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExecutorQualifier {
}
