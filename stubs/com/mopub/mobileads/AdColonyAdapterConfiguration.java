// Stand-in for the MoPub AdColony adapter. Only its class name is used, as the key of the
// mediated network configuration.
package com.mopub.mobileads;

public class AdColonyAdapterConfiguration {
}
