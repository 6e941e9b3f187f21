/*
 * Shows a page in a WebView, taking the title bar text from the title extra and the address from
 * the url extra. The extras bundle must be present.
 */
package com.albeza.albeza_shop.activity;

import android.webkit.WebView;

import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.shop_library.view.TitleBar;

/**
 * 网页：加载 url，标题为 title
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_view;
    }

    @Override
    protected void initView() {
        ((TitleBar) getViewById(R.id.title_bar)).setTitleText(bundle.getString("title"));
        ((WebView) getViewById(R.id.web_view)).loadUrl(bundle.getString("url"));
    }

    @Override
    protected void eventOnClick() {
    }
}
