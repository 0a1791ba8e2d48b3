// Stand-in for the MoPub SDK configuration: holds what the app passes to initializeSdk.
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

import java.util.HashMap;
import java.util.Map;

public class SdkConfiguration {

    /**
     * No getters read these values back in this stub, unlike the MoPub class, which exposes the ad
     * unit ID it was built with.
     */
    private final String adUnitId;
    private final MoPubLog.LogLevel logLevel;
    private final Map<String, Map<String, String>> networkConfigurations;

    private SdkConfiguration(Builder builder) {
        adUnitId = builder.adUnitId;
        logLevel = builder.logLevel;
        networkConfigurations = new HashMap<>(builder.networkConfigurations);
    }

    public static class Builder {

        private final String adUnitId;
        private MoPubLog.LogLevel logLevel;
        private final Map<String, Map<String, String>> networkConfigurations = new HashMap<>();

        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder withMediatedNetworkConfiguration(String adapterClassName,
                                                        Map<String, String> configuration) {
            networkConfigurations.put(adapterClassName, configuration);
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration(this);
        }
    }
}
