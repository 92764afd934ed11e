/*
 * Stand-in for the UiStatus library (com.fengchen.uistatus), which no registry serves: a small
 * working replacement with only the members this app calls.
 */
package com.fengchen.uistatus.listener;

import android.view.View;

import com.fengchen.uistatus.controller.IUiStatusController;

public interface OnCompatRetryListener {
    void onUiStatusRetry(int status, Object data, IUiStatusController controller, View v);
}
