/*
 * Gives fixture activities an onCreate(Bundle) to override and call through super.
 */
package android.app;

import android.os.Bundle;

/**
 * Test-side stand-in for the Android class, so that fixture classes compile.
 */
public class Activity {
    protected void onCreate(Bundle savedInstanceState) {
    }
}
