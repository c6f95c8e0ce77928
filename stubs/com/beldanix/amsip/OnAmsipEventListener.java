/*
 * Stand-in for the outside SIP/media SDK (not available): the events AmsipServiceBase sends to the
 * app, always on the main thread.
 */
package com.beldanix.amsip;

public interface OnAmsipEventListener {
    void onAmsipEventCallNew(AmsipCall call);

    void onAmsipEventCallRemove(AmsipCall call);

    void onAmsipEventCallInitial1xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallInitial2xxAnswerSent(AmsipCall call);

    void onAmsipEventCallOtherRequestReceived(AmsipCall call);

    void onAmsipEventCallOtherAnswerReceived(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerReceived(AmsipCall call);

    void onAmsipEventCallMediaUpdate2xxAnswerSent(AmsipCall call);

    void notifyAppStatus(int status, int regresponse, String regphrase);

    void onRegistrationEvent(int status, String statusMessage, int sipStatusCode, String reasonPhrase);
}
