// Stand-in for the MoPub SDK initialization callback.
package com.mopub.common;

public interface SdkInitializationListener {

    void onInitializationFinished();
}
