// Stand-in for the Google Play services OnCompleteListener: told when a Task has completed.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
