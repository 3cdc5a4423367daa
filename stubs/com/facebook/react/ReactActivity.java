package com.facebook.react;

import android.app.Activity;

/** Stand-in for React Native's host activity: it would show the JS component named here. */
public class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }
}
