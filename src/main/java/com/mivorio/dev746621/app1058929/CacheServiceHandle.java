/*
 * Holds a callback type that receives a URI together with a CacheItem.CacheState for it.
 */
package com.mivorio.dev746621.app1058929;

public interface CacheServiceHandle {

    interface StatusCallback {
        void onStatus(String fromUri, CacheItem.CacheState state);
    }
}
