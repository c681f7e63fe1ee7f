/*
 * Immutable flags, collectReports and collectAnrs. Parsing an empty features object yields true
 * and false.
 */
package app.settings.model;

public class FeatureSettings {
    public final boolean collectReports;
    public final boolean collectAnrs;

    public FeatureSettings(boolean collectReports, boolean collectAnrs) {
        this.collectReports = collectReports;
        this.collectAnrs = collectAnrs;
    }
}
