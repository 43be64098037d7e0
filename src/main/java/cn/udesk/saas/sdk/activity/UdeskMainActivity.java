package cn.udesk.saas.sdk.activity;

import android.widget.TextView;

/** The chat's screen: hosts UdeskIMFragment (or the form) and shows the agent's state in its title. */
public class UdeskMainActivity extends UdeskBaseActivity {
    public void updateTitle(String title) {
        ((TextView) findViewById(resIdHelper.getResIdID("udesk_navi_title"))).setText(title);
    }
}
