// Stand-in for the Google Play services Task: the result of an asynchronous call that
// reports to its listeners once it has completed.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<T> {

    public abstract boolean isSuccessful();

    public abstract Task<T> addOnCompleteListener(Activity activity, OnCompleteListener<T> listener);
}
