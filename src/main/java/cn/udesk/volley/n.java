package cn.udesk.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

/** The library's names for Volley's Response listeners. */
public class n {
    public interface a extends Response.ErrorListener {
        void a(s error);

        default void onErrorResponse(VolleyError error) {
            a(error instanceof s ? (s) error : new s(error));
        }
    }

    public interface b<T> extends Response.Listener<T> {
        void a(T response);

        default void onResponse(T response) {
            a(response);
        }
    }
}
