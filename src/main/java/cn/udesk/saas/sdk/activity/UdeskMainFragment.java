package cn.udesk.saas.sdk.activity;

import android.content.Context;
import android.support.v4.app.Fragment;

import cn.udesk.saas.sdk.ResIdLoader;

/** Base of the fragments UdeskBaseActivity hosts: resIdHelper is set on attach, before onCreate. */
public class UdeskMainFragment extends Fragment {
    protected ResIdLoader resIdHelper;

    @Override
    public void onAttach(Context context) {
        resIdHelper = ResIdLoader.getResIdLoaderInstance(context);
        super.onAttach(context);
    }

    /** Back key; true when handled. */
    public boolean onBackPressed() {
        return false;
    }

    /** The title bar's back button; true when handled. */
    public boolean onBackClicked() {
        return false;
    }
}
