package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's OnSuccessListener (com.google.android.play:core, not on Maven
 * Central): receives a task's result.
 */
public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
