/*
 * Stand-in for the CA Reward SDK's "SDK ready" listener, under the short name the code uses: no ad
 * network on this machine (see jp.co.CAReward_Ack.a).
 */
package jp.co.cyberagent.adteck;

public interface b {
    void onSDKReady();
}
