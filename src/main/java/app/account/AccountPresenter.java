/*
 * Sets up the account view in a fixed order, then requests member info through the shared API
 * client with a callback built from the view's context.
 */
package app.account;

import api.AlleyApi;
import api.MemberInfoCallback;

public class AccountPresenter  {

    private AccountView view;

    public AccountPresenter(AccountView view) {
        this.view = view;
    }

    public void refresh() {
        view.initViews();
        view.readArguments();
        view.setListeners();
        view.refreshMemberInfo();

        fetchMemberInfo();
    }

    public void fetchMemberInfo() {
        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(view.getViewContext()));
    }
}
