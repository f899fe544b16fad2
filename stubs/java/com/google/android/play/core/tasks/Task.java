package com.google.android.play.core.tasks;

/**
 * Stand-in for Play Core's Task (com.google.android.play:core, not on Maven Central): a result
 * that is already known, handed to each success listener as it is added. Only the members the
 * project calls.
 */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }
}
