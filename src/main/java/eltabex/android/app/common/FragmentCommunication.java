package eltabex.android.app.common;

/**
 * Implemented by the activities that host the app's fragments.
 */
public interface FragmentCommunication {
}
