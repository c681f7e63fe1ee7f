/*
 * Adds a Progress type parameter to AppListLoader without new behavior.
 */
package async;

public abstract class AsyncLoader<Result, Progress> extends AppListLoader<Result> {
}
