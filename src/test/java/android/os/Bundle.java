package android.os;

/**
 * Test-side stand-in for the Android class, so that fixture classes compile.
 */
public final class Bundle {
}
