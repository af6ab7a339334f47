/*
 * Lazily creates one HttpProxyCacheServer on the first getProxy call and returns that same
 * instance on every later call; the private constructor leaves only the static methods.
 */
package com.brentvatne.exoplayer;

import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;

public class ProxyFactory {

    private ProxyFactory() {

    }

    private static HttpProxyCacheServer sharedProxy;
    public static HttpProxyCacheServer getProxy(Context context) {
        return sharedProxy == null ? (sharedProxy = newProxy(context)) : sharedProxy;
    }

    private static HttpProxyCacheServer newProxy(Context context) {
        return new HttpProxyCacheServer(context);
    }
}
