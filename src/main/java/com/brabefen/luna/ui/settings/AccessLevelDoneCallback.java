package com.brabefen.luna.ui.settings;

import base.LunaBaseActivity;

import io.reactivex.functions.Action;

/** The access level page's done button in the invite flow: after the level is handed on, back to the access page. */
public class AccessLevelDoneCallback implements Action {
    private final LunaBaseActivity activity;

    public AccessLevelDoneCallback(LunaBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onPerformBackPress();
    }
}
