/*
 * Base for the app's screens. onCreate stores the context and intent extras, registers a local
 * exit broadcast and sets the subclass layout, then calls initView and eventOnClick in that order.
 * Helpers cover toasts, one shared progress dialog and starting activities with optional extras.
 */
package com.albeza.albeza_shop.application;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Toast;

public abstract class BaseActivity extends Activity {
    protected Context mContext;
    /**
     * Null when the launching intent carried no extras; subclasses that read it must be started
     * with a bundle.
     */
    protected Bundle bundle;
    private ProgressDialog mProgressDialog;

    /**
     * Every live BaseActivity registers its own receiver, so one local broadcast with the exit
     * action finishes them all.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void eventOnClick();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        bundle = getIntent().getExtras();
        LocalBroadcastManager.getInstance(this).registerReceiver(exitReceiver, new IntentFilter("com.cn.albeza.exit_app"));
        // setContentView must run before initView, whose view lookups would otherwise find
        // nothing.
        setContentView(getLayoutId());
        initView();
        eventOnClick();
    }

    @Override
    protected void onDestroy() {
        // Unregistering pairs with the registration in onCreate. Dismissing here keeps the dialog
        // from outliving its window.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(exitReceiver);
        dismissProgressDialog();
        super.onDestroy();
    }

    public View getViewById(int id) {
        return findViewById(id);
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showProgressDialog() {
        // One dialog is created on first use and reused afterwards, so repeated calls show the
        // same dialog.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("加载中...");
        }
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    public void goActivity(Class<?> cls) {
        goActivity(cls, null);
    }

    public void goActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(this, cls);
        // A null bundle starts the activity with no extras, so that activity's bundle field will
        // be null.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    public int getResColor(int id) {
        return getResources().getColor(id);
    }
}
