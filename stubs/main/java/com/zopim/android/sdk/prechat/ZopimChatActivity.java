// Stand-in for the Zopim support chat SDK (a chat service, not rebuilt): keeps the visitor it is
// given; its chat screen is an empty Activity.
package com.zopim.android.sdk.prechat;

import android.app.Activity;

public class ZopimChatActivity extends Activity {
}
