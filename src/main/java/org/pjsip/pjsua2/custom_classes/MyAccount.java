/*
 * A pjsua2 account that keeps the buddies it created in buddyList and relays the stack's
 * registration and incoming-call callbacks to SwigSipService._observer. That observer must be set
 * before the account registers or a call arrives. Buddies are added one at a time through addBuddy
 * and removed all together through clearAllBuddies.
 */
package org.pjsip.pjsua2.custom_classes;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;
import org.pjsip.pjsua2.service.SwigSipService;

import java.util.ArrayList;

/**
 * A pjsua2 Account that holds its buddies and forwards registration and incoming calls to
 * SwigSipService._observer.
 */
public class MyAccount extends Account {
    public AccountConfig cfg;
    public final ArrayList<MyBuddy> buddyList = new ArrayList<>();

    public MyAccount(AccountConfig config) {
        super();
        cfg = config;
    }

    /**
     * Returns null when the stack refuses the buddy.
     */
    public MyBuddy addBuddy(BuddyConfig buddyConfig) {
        MyBuddy buddy = new MyBuddy(buddyConfig);
        // If create fails, the half-made buddy's native object is deleted and nothing is added to
        // buddyList.
        try {
            buddy.create(this, buddyConfig);
        } catch (Exception e) {
            buddy.delete();
            return null;
        }
        buddyList.add(buddy);
        return buddy;
    }

    public void clearAllBuddies() {
        // Each buddy's native object is deleted before the list is emptied, so no list entry is
        // left pointing at a deleted buddy.
        for (MyBuddy buddy : buddyList) {
            buddy.delete();
        }
        buddyList.clear();
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        SwigSipService._observer.notifyRegState(prm.getCode(), prm.getReason(), prm.getExpiration());
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        // The observer gets a new MyCall that wraps the stack's call id and is tied to this
        // account.
        SwigSipService._observer.notifyIncomingCall(new MyCall(this, prm.getCallId()));
    }
}
