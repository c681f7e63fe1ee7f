/*
 * Single callback that is invoked when some piece of work finishes.
 */
package app.listener;

public interface FinishListener {
    void onFinish();
}
