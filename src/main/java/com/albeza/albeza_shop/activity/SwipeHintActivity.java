/*
 * Screen on the shared pay-screen layout that only sets its title to a prompt to swipe the card.
 * It handles no clicks.
 */
package com.albeza.albeza_shop.activity;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.shop_library.view.TitleBar;

public class SwipeHintActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay_screen;
    }

    @Override
    protected void initView() {
        ((TitleBar) getViewById(R.id.title_bar)).setTitleText("请刷卡");
    }

    @Override
    protected void eventOnClick() {
    }
}
