/*
 * Stand-in for the AdGeneration ad SDK's listener (package com.socdm.d.adgeneration). No package
 * registry here serves that SDK. ADG reports the result of start() through it; nothing goes over
 * the network.
 */
package com.socdm.d.adgeneration;

public abstract class ADGListener {

    public abstract void onReceiveAd();

    public abstract void onFailedToReceiveAd(ADGConsts.ADGErrorCode code);
}
