/*
 * Lists what the account screen must do for its presenter: read arguments, set listeners, refresh
 * member info and give a Context.
 */
package app.account;

import android.content.Context;

import mvp.BaseView;

/**
 * Screen contract driven by AccountPresenter.
 */
public interface AccountView extends BaseView<Object> {
    void readArguments();

    void setListeners();

    void refreshMemberInfo();

    Context getViewContext();
}
