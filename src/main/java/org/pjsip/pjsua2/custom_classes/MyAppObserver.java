/*
 * Callback interface for SIP events: registration result, incoming call, call and media state
 * changes, buddy presence and network change.
 */
package org.pjsip.pjsua2.custom_classes;

public interface MyAppObserver
{
    void notifyRegState(int code, String status_text, long expiration);
    void notifyIncomingCall(MyCall call);
    void notifyCallState(MyCall call);
    void notifyCallMediaState(MyCall call);
    void notifyBuddyState(MyBuddy buddy);
    void notifyChangeNetwork();
}
