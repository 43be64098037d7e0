package cn.udesk.volley;

import com.android.volley.VolleyError;

/** The library's name for Volley's VolleyError. */
public class s extends VolleyError {
    public s(Throwable cause) {
        super(cause);
    }
}
