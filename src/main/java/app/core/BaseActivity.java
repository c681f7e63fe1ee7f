/*
 * Activity base that opens the app's PreferenceStore right after the framework's onCreate has run
 * and leaves it in the public prefs field, where subclasses read it.
 */
package app.core;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import prefs.PreferenceStore;

/**
 * Base of Home and SubscriptionActivity. prefs is set before a subclass's onCreate goes on.
 */
public class BaseActivity extends AppCompatActivity {
    public PreferenceStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new PreferenceStore(this);
    }
}
