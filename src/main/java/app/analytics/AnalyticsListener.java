/*
 * Callback that receives an analytics event name together with its parameters in a Bundle.
 */
package app.analytics;

import android.os.Bundle;

public interface AnalyticsListener {
    void logAnalyticsEvent(String name, Bundle params);
}
