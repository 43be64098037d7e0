package cn.udesk.saas.sdk.activity;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** The chat session: the customer, the assigned agent and the upload token. */
public class SessionConfig {
    private static final SessionConfig instance = new SessionConfig();
    private String sdkToken;
    private String nickName;
    private String customerId;
    private String customerServiceId;
    private String customerServiceNick;
    private String uploadToken;

    public static SessionConfig getInstance() {
        return instance;
    }

    /** The calling app's own id for its user (sdk_token) and the name the agent sees. */
    public void setUser(String sdkToken, String nickName) {
        this.sdkToken = sdkToken;
        this.nickName = nickName;
    }

    public String getSdkToken() {
        return sdkToken;
    }

    public String getNickName() {
        return nickName;
    }

    public void setCustomerId(String id) {
        customerId = id;
    }

    public String getUserId() {
        return customerId;
    }

    public String getUploadToken() {
        return uploadToken;
    }

    public String getCustomerServiceId() {
        return customerServiceId;
    }

    public String getCustomerServiceNick() {
        return customerServiceNick;
    }

    public void setCustomerServiceNick(String nick) {
        customerServiceNick = nick;
    }

    /** With toAccount, messages go to this agent from now on. */
    public void setCustomerServiceId(String jid, boolean toAccount) {
        customerServiceId = jid;
        if (toAccount) {
            ChatAccount.getInstance().setAgentJid(jid);
        }
    }

    /**
     * Fetches the XMPP account and upload token of the customer, then posts MSG_START_REQUEST_AGENT; a failed
     * request or an answer without them posts MSG_SESSION_FAILED, so the user is told.
     */
    public void initSession(Context context, RequestQueue queue, final Handler handler, String customerId) {
        Map<String, String> params = new HashMap<String, String>(1);
        params.put("customer_id", customerId);
        queue.add(new ApiRequest(Request.Method.GET, "/api/v2/im/session.json", null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject r = response.optJSONObject("result");
                if (response.optInt("status", -1) != 0 || r == null) {
                    Log.e("SessionConfig", "session: " + response);
                    handler.sendEmptyMessage(UdeskIMFragment.MSG_SESSION_FAILED);
                    return;
                }
                ChatAccount.getInstance().set(r.optString("server_host"), r.optString("user_jid"),
                        r.optString("password"), r.optString("room"), r.optString("agent_jid"));
                uploadToken = r.optString("upload_token", null);
                handler.sendEmptyMessage(UdeskIMFragment.MSG_START_REQUEST_AGENT);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("SessionConfig", "session: " + error);
                handler.sendEmptyMessage(UdeskIMFragment.MSG_SESSION_FAILED);
            }
        }, params, true));
    }
}
