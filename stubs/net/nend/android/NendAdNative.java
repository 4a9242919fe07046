/*
 * Stand-in for the nend ad SDK's plain (non-video) native ad (package net.nend.android). No
 * package registry here serves that SDK. Here it is only the fallback ad a video ad carries: the
 * two links FallbackAdConnector opens. Nothing is loaded from the network.
 */
package net.nend.android;

public class NendAdNative {
    /** Page opened when the ad is clicked. */
    public String clickUrl;
    /** Page opened when the ad's information mark is clicked. */
    public String informationUrl;
}
