/*
 * Callback that delivers a version's numeric code and name once received.
 */
package ks.yang.secondsim.util;

public interface OnReceiveRecentlyVersionListener {

    void onReceive(int code, String name);

}
