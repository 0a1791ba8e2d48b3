// Stand-in for the MoPub logger: only the log level the app passes to the SDK configuration.
package com.mopub.common.logging;

public class MoPubLog {

    private MoPubLog() {
    }

    /**
     * Only INFO; the real enum also has DEBUG and NONE.
     */
    public enum LogLevel {
        INFO
    }
}
