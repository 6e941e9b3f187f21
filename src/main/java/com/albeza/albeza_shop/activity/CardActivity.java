/*
 * Lets the user start a card-swipe payment, either for an amount typed on the numpad or for a
 * fixed activation amount passed in, and then opens the swipe screen. initView reads "intent_flag"
 * from the activity's bundle and picks one of four modes, which set the title, the settlement type
 * (receiveType) and whether the merchant-category row is loaded. A payment runs as a chain:
 * shopOrderApi creates an order, its success calls billNoApi, and that success opens
 * SwipeHintActivity. Every step writes its results into the same shared bundle. The category list
 * (datas) and the highlighted entry (selectIndex) decide whether an acqMerchantType value is added
 * at the end.
 */
package com.albeza.albeza_shop.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.albeza.box.alipay.PayMangerUtil;
import com.albeza.albeza_shop.R;
import com.albeza.albeza_shop.adapter.GalleryAdapter;
import com.albeza.albeza_shop.app.MyApplication;
import com.albeza.albeza_shop.application.BaseActivity;
import com.albeza.albeza_shop.model.AcqMerTypeEntity;
import com.albeza.albeza_shop.model.AcqMerTypeInfo;
import com.albeza.albeza_shop.model.JsonHeader;
import com.albeza.albeza_shop.model.ShopOrderModel;
import com.albeza.albeza_shop.model.UserData;
import com.albeza.albeza_shop.utils.ApiUtil;
import com.albeza.albeza_shop.utils.MathUtil;
import com.albeza.albeza_shop.utils.MoneyTools;
import com.albeza.albeza_shop.utils.OkHttpClientManager;
import com.albeza.albeza_shop.view.MyCustomRecyclerView;
import com.albeza.albeza_shop.view.Numpad;
import com.albeza.shop_library.dialog.CustomDialog;
import com.albeza.shop_library.log.LogUtils;
import com.albeza.shop_library.view.TitleBar;
import com.google.gson.Gson;
import com.squareup.okhttp.Request;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 刷卡
 */
public class CardActivity extends BaseActivity {
    /**
     * Feeds the horizontal merchant-category strip; it only gets a list once getMerchantTypeApi
     * returns a non-empty body.
     */
    private GalleryAdapter adapter;
    private MyCustomRecyclerView recyclerView;
    private LinearLayout ll_merchantCategory;
    private Numpad numpad;
    private TitleBar titleBar;
    private TextView tv_money, tv_inputHint;
    private Button btn_swipe;
    /**
     * Index into datas of the highlighted category. Index 0 is always the "不限" placeholder that is
     * prepended, and it adds no acqMerchantType to the bundle.
     */
    private int selectIndex = 0;
    /**
     * receiveType is "0" or "1" and is handed to the swipe screen. It comes from settleMent or
     * from the title toggle, and stays null if settleMent matches none of the branches.
     */
    private String receiveType, settleMent;
    private String intentFlag;
    /**
     * Stays null until a category response with at least one entry arrives.
     */
    private List<AcqMerTypeEntity> datas;
    private static final String SHOW_T1_FLAG = "show_t1_flag";

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card;
    }

    @Override
    protected void initView() {
        titleBar = (TitleBar) getViewById(R.id.title_bar);
        ll_merchantCategory = (LinearLayout) getViewById(R.id.ll_merchant_category);
        recyclerView = (MyCustomRecyclerView) getViewById(R.id.recycler_view);
        tv_money = (TextView) getViewById(R.id.et_money);
        tv_inputHint = (TextView) getViewById(R.id.tv_input_hint);
        numpad = (Numpad) getViewById(R.id.num_pad);
        btn_swipe = (Button) getViewById(R.id.btn_swipe);
        // The numpad's height is set to the screen width in pixels, so a 1080-pixel-wide screen
        // gets a 1080-pixel-tall pad.
        DisplayMetrics metric = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metric);
        int width = metric.widthPixels;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, width);
        numpad.setLayoutParams(params);
        // The numpad writes into tv_money, and the pay listener reads the amount back from that
        // view.
        numpad.setTextView(tv_money);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GalleryAdapter(mContext);
        recyclerView.setAdapter(adapter);

        intentFlag = bundle.getString("intent_flag");
        // Quick-pay mode hides the category row, loads no categories and leaves receiveType unset.
        // Its pay button goes to QuickPay1Activity and makes no order request.
        if ("3".equals(intentFlag)) {
            ll_merchantCategory.setVisibility(View.GONE);
            titleBar.setTitleText("快捷收款");
            titleBar.setShowRight(View.GONE);
            settleMent = bundle.getString("settleMent");
            numpad.setPayBtnText("收款");
        } else if ("connect_happy_send".equals(intentFlag)) {
            titleBar.setTitleText("欢乐送激活");
            titleBar.setShowRight(View.GONE);

            settleMent = bundle.getString("settleMent");
            // settleMent "1" maps to receiveType "0", and "2" or "3" maps to "1". Any other value
            // leaves receiveType null.
            if ("1".equals(settleMent)) {
                receiveType = "0";
            } else if ("2".equals(settleMent) || "3".equals(settleMent)) {
                receiveType = "1";
            }
            tv_money.setText("¥" + bundle.getString("frozen_money"));
            btn_swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shopOrderApi(bundle.getString("frozen_money"));
                }
            });
            btn_swipe.setVisibility(View.VISIBLE);
            numpad.setVisibility(View.GONE);

        } else if ("connect_happy_returns".equals(intentFlag)) {
            getMerchantTypeApi();
            titleBar.setTitleText("欢乐返激活");
            titleBar.setShowRight(View.GONE);

            settleMent = bundle.getString("settleMent");
            if ("1".equals(settleMent)) {
                receiveType = "0";
            } else if ("2".equals(settleMent) || "3".equals(settleMent)) {
                receiveType = "1";
            }
            tv_money.setText("¥" + bundle.getString("frozen_money"));
            btn_swipe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shopOrderApi(bundle.getString("frozen_money"));
                }
            });
            btn_swipe.setVisibility(View.VISIBLE);
            numpad.setVisibility(View.GONE);

        } else {
            getMerchantTypeApi();
            settleMent = bundle.getString("settleMent");
            titleBar.setRightText(getString(R.string.switch_to));
            if ("1".equals(settleMent)) {
                receiveType = "0";
                titleBar.setTitleText(getString(R.string.t0));
                titleBar.setShowRight(View.GONE);
            } else if ("2".equals(settleMent)) {
                showT1Dialog();
                receiveType = "1";
                titleBar.setTitleText(getString(R.string.t1));
                titleBar.setShowRight(View.GONE);
            } else if ("3".equals(settleMent)) {
                receiveType = "0";
                titleBar.setTitleText(getString(R.string.t0));
            }
        }
    }

    @Override
    protected void eventOnClick() {
        titleBar.setRightBtnOnClickListener(new TitleBar.RightBtnOnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle reads the current title, not receiveType, so the title and
                // receiveType must always be changed together.
                if (getString(R.string.t0).equals(titleBar.getCenterText())) {
                    showT1Dialog();
                    receiveType = "1";
                    titleBar.setTitleText(getString(R.string.t1));
                } else {
                    showToast("您的交易已切换为T0结算");
                    receiveType = "0";
                    titleBar.setTitleText(getString(R.string.t0));
                }
            }
        });

        adapter.setOnRecyclerViewListener(new GalleryAdapter.OnRecyclerViewListener() {
            @Override
            public void onItemClick(int position) {
                // The old entry is cleared before selectIndex moves. Entry 0 uses the
                // all-categories icons from ids/ids2, and the other entries use the generic normal
                // and pressed drawables. initIds runs before datas is built, so ids is set
                // whenever there is a list to click.
                datas.get(selectIndex).setSelected(false);
                datas.get(position).setSelected(true);
                if (selectIndex == 0) {
                    datas.get(selectIndex).setResId(ids[0]);
                } else {
                    datas.get(selectIndex).setResId(R.drawable.tongyong_btn_nor);
                }
                if(position==0){
                    datas.get(position).setResId(ids2[0]);
                }else{
                    datas.get(position).setResId(R.drawable.tongyong_btn_pree);
                }
                selectIndex = position;
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemLongClick(int position) {

            }
        });

        numpad.setPayCardListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first character of the text is treated as a prefix and cut off, so text
                // under two characters holds no amount. For example, "¥12.5" becomes "12.5".
                String money = tv_money.getText().toString().trim();
                if (money.length() < 2) {
                    showToast("请输入正确金额");
                } else {
                    money = money.substring(1, money.length());

                    // Quick-pay skips the MoneyTools check and the order request. finish() removes
                    // this screen, so going back does not return to it.
                    if ("3".equals(intentFlag)) {
                        bundle.putString("amount", MathUtil.twoNumber(money));
                        goActivity(QuickPay1Activity.class, bundle);
                        finish();

                    } else {

                        // The amount stored here is later replaced by the amount the server
                        // returns in shopOrderApi.
                        if (MoneyTools.isAmount(money)) {
                            bundle.putString("amount", MathUtil.twoNumber(money));
                            bundle.putString("deviceName", MyApplication.getInstance().getPayMangerUtil().getPayManger().getKsn());
                            shopOrderApi(MathUtil.twoNumber(money));
                        } else {
                            showToast("请输入正确金额");
                        }
                    }
                }
            }
        });
    }


    /**
     * Shows the T1 notice. setCancelable(false) means only the "know" button can close it.
     */
    private void showT1Dialog() {
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.setCancelable(false);
        View view = LayoutInflater.from(mContext).inflate(R.layout.dialog_t1, null);
        Button btn = (Button) view.findViewById(R.id.btn_know);

        dialog.setView(view);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The bottom margin of the dialog's message area is set to zero after the custom view is
        // attached.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) dialog.getMessageGroup().getLayoutParams();
        params.bottomMargin = 0;
        dialog.getMessageGroup().setLayoutParams(params);

        dialog.show();
    }

    /**
     * 获取商户订单号
     */
    private void shopOrderApi(String swiperAmount) {
        // The progress dialog stays open through billNoApi. This method closes it only on failure,
        // and billNoApi closes it otherwise.
        showProgressDialog();
        Map<String, String> params = ApiUtil.getParams();
        params.put("merchantNo", UserData.getUserDataInSP().getMerchantNo());
        params.put("amount", swiperAmount);
        OkHttpClientManager.postAsyn(ApiUtil.shop_order_url, params, new OkHttpClientManager.ResultCallback<ShopOrderModel>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(ShopOrderModel response) {
                LogUtils.d("TAG", "response = " + response);
                JsonHeader.HeaderEntity header = response.getHeader();
                // A header reporting failure ends the chain here with the server's message, and
                // billNoApi is not called.
                if (!header.getSucceed()) {
                    dismissProgressDialog();
                    showToast(header.getErrMsg());
                } else {
                    ShopOrderModel.BodyEntity body = response.getBody();
                    // These order fields are copied into the bundle for the swipe screen, and
                    // "amount" replaces the value set from the numpad.
                    bundle.putString("amount", body.getAmount());
                    bundle.putString("accountName", body.getAccountName());
                    bundle.putString("merchantName", body.getMerchantNo());
                    bundle.putString("orderId", body.getOrderId());
                    bundle.putString("mobile", body.getMobile());
                    billNoApi();
                }
            }
        });
    }

    /**
     * 获取交易流水号
     */
    private void billNoApi() {

        Map<String, String> params = ApiUtil.getParams();
        params.put("merchantNo", UserData.getUserDataInSP().getMerchantNo());
        params.put("userName", UserData.getUserDataInSP().getPhone());
        OkHttpClientManager.postAsyn(ApiUtil.bill_no_url, params, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                LogUtils.d("TAG", "response = " + response);
                Gson gson = new Gson();
                // The header is parsed with Gson first, and then the raw text is parsed again with
                // JSONObject to read body.orderId. A missing body or orderId throws JSONException,
                // which is only logged, so the screen stays open without a toast.
                JsonHeader header = gson.fromJson(response, JsonHeader.class);
                if (!header.getHeader().getSucceed()) {
                    showToast(header.getHeader().getErrMsg());
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String billNo = jsonObject.getJSONObject("body").getString("orderId");
                        if (TextUtils.isEmpty(billNo)) {
                            showToast("获取数据异常");
                        } else {
                            bundle.putString("billno", billNo);
                            // deviceName is set again from the device KSN, so this covers modes
                            // where the numpad listener never ran.
                            bundle.putString("receive_flag", "receive");
                            bundle.putString("deviceName", MyApplication.getInstance().getPayMangerUtil().getPayManger().getKsn());
                            if ("connect_happy_send".equals(intentFlag)) {
                                bundle.putString("receiveType", receiveType);
                            } else {
                                bundle.putString("receiveType", receiveType);
                                // Index 0 is the "不限" placeholder, so a category value is sent
                                // only for a real selection. In the fixed-amount activation mode
                                // datas is never loaded, and that branch skips this.
                                if (selectIndex != 0) {
                                    bundle.putString("acqMerchantType", datas.get(selectIndex).getSys_value());
                                }//  获取商户进件类型和商户分类 作为收款接口参数
                            }
                            goActivity(SwipeHintActivity.class, bundle);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    /**
     * 获取商户分类
     */
    private void getMerchantTypeApi() {
        showProgressDialog();
        Map<String, String> params = ApiUtil.getParams();
        params.put("merchantNo", UserData.getUserDataInSP().getMerchantNo());
        // divNo is the KSN from the device the payment manager reports.
        params.put("divNo", PayMangerUtil.getInstance().getPayManger().getKsn());
        OkHttpClientManager.postAsyn(ApiUtil.get_merchant_type_url, params, new OkHttpClientManager.ResultCallback<String>() {
            @Override
            public void onError(Request request, Exception e) {
                dismissProgressDialog();
                showToast(getString(R.string.network_err));
            }

            @Override
            public void onResponse(String response) {
                dismissProgressDialog();
                LogUtils.d("TAG", "response = " + response);
                try {
                    Gson gson = new Gson();
                    AcqMerTypeInfo infos = gson.fromJson(response, AcqMerTypeInfo.class);
                    if (!infos.getHeader().getSucceed()) {
                        showToast(infos.getHeader().getErrMsg());
                    } else {
                        // A null or empty body hides the category row, and datas stays as it was.
                        if (infos.getBody() == null || infos.getBody().size() <= 0) {
                            ll_merchantCategory.setVisibility(View.GONE);
                        } else {
                            ll_merchantCategory.setVisibility(View.VISIBLE);
                            initIds();
                            datas = new ArrayList<>();
                            // The list is rebuilt with "不限" at position 0, pre-selected with its
                            // pressed icon, followed by each server entry with the normal icon.
                            // This matches the default selectIndex of 0.
                            datas.add(new AcqMerTypeEntity("0", "不限", ids2[0], true));

                            for (int i = 0; i < infos.getBody().size(); i++) {
                                AcqMerTypeEntity entity = new AcqMerTypeEntity();
                                entity.setSys_name(infos.getBody().get(i).getSys_name());
                                entity.setSys_value(infos.getBody().get(i).getSys_value());
                                entity.setResId(R.drawable.tongyong_btn_nor);
                                datas.add(entity);
                            }
                            adapter.setList(datas);
                            // The adapter is attached again so the recycler view rebinds to the
                            // new list.
                            recyclerView.setAdapter(adapter);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ll_merchantCategory.setVisibility(View.GONE);
                    showToast(getString(R.string.exception_getdata));
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each array holds one drawable. ids[0] is the normal icon and ids2[0] is the pressed icon of
     * the "不限" entry.
     */
    private Integer[] ids,ids2;

    /**
     * 初始化资源id（开启自动装箱）
     */
    private void initIds() {
        ids = new Integer[]{
                R.drawable.quanbu_btn_nor
        };
        ids2 = new Integer[]{
                R.drawable.quanbu_btn_pree
        };
    }
}
