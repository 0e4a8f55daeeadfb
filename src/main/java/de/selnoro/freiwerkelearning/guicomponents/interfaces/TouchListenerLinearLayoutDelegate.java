/*
 * Callback that TouchListenerLinearLayout invokes from its touch-intercept hook.
 */
package de.selnoro.freiwerkelearning.guicomponents.interfaces;

public interface TouchListenerLinearLayoutDelegate {
    void onLinearLayoutTouch();
}
