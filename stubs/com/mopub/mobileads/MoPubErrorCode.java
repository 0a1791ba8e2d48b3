// Stand-in for the MoPub ad error codes. The stand-in SDK never fills a request.
package com.mopub.mobileads;

public enum MoPubErrorCode {
    /**
     * Only NO_FILL; the real enum has many more codes.
     */
    NO_FILL
}
