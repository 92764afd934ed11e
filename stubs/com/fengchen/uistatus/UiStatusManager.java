/*
 * Stand-in for the UiStatus library (com.fengchen.uistatus), which no registry serves: a small
 * working replacement with only the members this app calls. Holds one layout, retry view id and
 * retry listener per status id.
 */
package com.fengchen.uistatus;

import android.util.SparseArray;

import com.fengchen.uistatus.listener.OnCompatRetryListener;

public class UiStatusManager {
    private static final UiStatusManager instance = new UiStatusManager();

    final SparseArray<Config> configs = new SparseArray<>();

    public static UiStatusManager getInstance() {
        return instance;
    }

    public UiStatusManager addUiStatusConfig(int status, int layoutId) {
        return addUiStatusConfig(status, layoutId, 0, null);
    }

    public UiStatusManager addUiStatusConfig(int status, int layoutId, int retryViewId, OnCompatRetryListener listener) {
        configs.put(status, new Config(layoutId, retryViewId, listener));
        return this;
    }

    static class Config {
        final int layoutId;
        final int retryViewId;
        final OnCompatRetryListener listener;

        Config(int layoutId, int retryViewId, OnCompatRetryListener listener) {
            this.layoutId = layoutId;
            this.retryViewId = retryViewId;
            this.listener = listener;
        }
    }
}
