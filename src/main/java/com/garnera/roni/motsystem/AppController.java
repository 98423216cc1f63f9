package com.garnera.roni.motsystem;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley queue that every screen posts to. When the system
 * property "motsystem.server" is set (for example http://127.0.0.1:8080), each request's scheme
 * and host are rewritten to it; unset, as on a phone, the URLs go out unchanged.
 */
public class AppController extends Application {

    private static AppController mInstance;
    private RequestQueue mRequestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    String server = System.getProperty("motsystem.server");
                    if (server == null || server.isEmpty()) {
                        return originalUrl;
                    }
                    // Keeps the path from the first "/" after "scheme://host".
                    return server + originalUrl.substring(originalUrl.indexOf('/', originalUrl.indexOf("//") + 2));
                }
            }));
        }
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }
}
