/*
 * Runnable whose public cancelled flag AppListLoader checks at each stage.
 */
package async;

public abstract class CancellableRunnable implements Runnable {
    public boolean cancelled;
}
