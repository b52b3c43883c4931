/*
 * Gives the fixture application an onCreate() to override and call through super.
 */
package android.app;

/**
 * Test-side stand-in for the Android class, so that fixture classes compile.
 */
public class Application {
    public void onCreate() {
    }
}
