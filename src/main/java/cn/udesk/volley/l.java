package cn.udesk.volley;

import com.android.volley.Request;

/** The library's name for Volley's Request. */
public abstract class l<T> extends Request<T> {
    public l(int method, String url, n.a errorListener) {
        super(method, url, errorListener);
    }
}
