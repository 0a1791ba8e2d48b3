// Stand-in for the MoPub rewarded-video reward. No video ever plays, so none is ever given.
package com.mopub.common;

/**
 * Has no label or amount, unlike the real MoPubReward.
 */
public class MoPubReward {
}
