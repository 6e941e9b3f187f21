/*
 * Screen on the shared pay-screen layout that only sets its title to the electronic receipt label.
 * It handles no clicks.
 */
package com.albeza.albeza_shop.activity;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.shop_library.view.TitleBar;

public class TicketActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_screen;
    }

    @Override
    protected void initView() {
        ((TitleBar) getViewById(R.id.title_bar)).setTitleText("电子小票");
    }

    @Override
    protected void eventOnClick() {
    }
}
