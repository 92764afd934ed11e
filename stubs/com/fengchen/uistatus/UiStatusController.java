/*
 * Stand-in for the UiStatus library (com.fengchen.uistatus), which no registry serves: a small
 * working replacement with only the members this app calls. bind() wraps the view in a frame;
 * a status other than 6 (the content) shows its configured layout over the hidden content.
 */
package com.fengchen.uistatus;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fengchen.uistatus.controller.IUiStatusController;
import com.fengchen.uistatus.listener.OnCompatRetryListener;

public class UiStatusController implements IUiStatusController {
    private static final int CONTENT = 6;

    private FrameLayout frame;
    private View content;
    private View statusView;
    private OnCompatRetryListener retryListener;

    public static UiStatusController get() {
        return new UiStatusController();
    }

    public UiStatusController bind(View view) {
        content = view;
        frame = new FrameLayout(view.getContext());
        ViewGroup parent = (ViewGroup) view.getParent();
        int index = parent.indexOfChild(view);
        ViewGroup.LayoutParams params = view.getLayoutParams();
        parent.removeView(view);
        frame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        parent.addView(frame, index, params);
        changeUiStatusIgnore(1);
        return this;
    }

    public void setOnCompatRetryListener(OnCompatRetryListener listener) {
        retryListener = listener;
    }

    @Override
    public void changeUiStatusIgnore(final int status) {
        if (statusView != null) {
            frame.removeView(statusView);
            statusView = null;
        }
        UiStatusManager.Config config = UiStatusManager.getInstance().configs.get(status);
        if (status == CONTENT || config == null) {
            content.setVisibility(View.VISIBLE);
            return;
        }
        content.setVisibility(View.INVISIBLE);
        statusView = LayoutInflater.from(frame.getContext()).inflate(config.layoutId, frame, false);
        frame.addView(statusView);
        View retry = config.retryViewId == 0 ? null : statusView.findViewById(config.retryViewId);
        if (retry != null) {
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (config.listener != null) {
                        config.listener.onUiStatusRetry(status, null, UiStatusController.this, v);
                    }
                    if (retryListener != null) {
                        retryListener.onUiStatusRetry(status, null, UiStatusController.this, v);
                    }
                }
            });
        }
    }
}
