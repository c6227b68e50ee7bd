/*
 * Extends the pjsua2 Buddy so it keeps its BuddyConfig, turns presence info into a display string,
 * and passes each presence change to the static observer held by SwigSipService.
 */
package org.pjsip.pjsua2.custom_classes;

import org.pjsip.pjsua2.Buddy;
import org.pjsip.pjsua2.BuddyConfig;
import org.pjsip.pjsua2.BuddyInfo;
import org.pjsip.pjsua2.pjsip_evsub_state;
import org.pjsip.pjsua2.pjsua_buddy_status;
import org.pjsip.pjsua2.service.SwigSipService;

public class MyBuddy extends Buddy
{
    public BuddyConfig cfg;

    MyBuddy(BuddyConfig cfg)
    {
        super();
        this.cfg = cfg;
    }

    /**
     * Returns "?" when getInfo throws and "" when the presence subscription is not active. With an
     * active subscription it returns the status text or "Online" for an online buddy, "Offline"
     * for an offline one, and "Unknown" otherwise.
     */
    String getStatusText()
    {
        BuddyInfo bi;
        try {
            bi = getInfo();
        } catch (Exception e) {
            return "?";
        }

        if (bi.getSubState() == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE)
        {
            if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_ONLINE)
            {
                String statusText = bi.getPresStatus().getStatusText();
                // An online buddy with a null or empty status text is shown as "Online".
                if (statusText == null || statusText.length()==0)
                    statusText = "Online";
                return statusText;
            }
            else if (bi.getPresStatus().getStatus() == pjsua_buddy_status.PJSUA_BUDDY_STATUS_OFFLINE)
                return "Offline";
            else
                return "Unknown";
        }

        return "";
    }

    @Override
    public void onBuddyState() {
        System.out.println("-// MyBuddy == onBuddyState ====================================== ");

        // SwigSipService._observer must be set before presence events arrive, since it is called
        // here without a check.
        SwigSipService._observer.notifyBuddyState(this);

    } /* onBuddyState */
}
