package cn.udesk.volley;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;

/** The library's name for Volley's RequestQueue: a(request) adds, a(filter) cancels. */
public class m extends RequestQueue {
    public interface a extends RequestQueue.RequestFilter {
        boolean a(l request);

        default boolean apply(Request<?> request) {
            return request instanceof l && a((l) request);
        }
    }

    public m(Cache cache, Network network) {
        super(cache, network);
    }

    public <T> l<T> a(l<T> request) {
        add(request);
        return request;
    }

    public void a(a filter) {
        cancelAll(filter);
    }
}
