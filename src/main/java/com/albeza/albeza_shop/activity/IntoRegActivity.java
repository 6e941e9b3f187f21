/*
 * Screen that only gives BaseActivity its layout id; its view setup and click handling are both
 * empty.
 */
package com.albeza.albeza_shop.activity;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;

public class IntoRegActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_into_reg;
    }

    @Override
    protected void initView() {
    }

    @Override
    protected void eventOnClick() {
    }
}
