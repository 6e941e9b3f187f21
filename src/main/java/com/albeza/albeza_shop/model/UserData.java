/*
 * The current user for the whole process, backed by PreferenceUtils. The first getInstance loads
 * every field, setters change only memory, and saveUserInfo writes all six fields back.
 * removeUserInfo clears the fields and saves, so the stored values are overwritten with null.
 */
package com.albeza.albeza_shop.model;

import com.albeza.shop_library.utils.PreferenceUtils;

/**
 * 当前用户，保存在 SharedPreferences 里
 */
public class UserData {
    private static UserData instance;
    private String userId, userName, phone, pwd, merStatus, merchantNo;

    /**
     * synchronized so concurrent first calls create only one instance. PreferenceUtils must be set
     * up first, which MyApplication.onCreate does.
     */
    public static synchronized UserData getInstance() {
        if (instance == null) {
            instance = new UserData();
            instance.userId = PreferenceUtils.getParam("userId");
            instance.userName = PreferenceUtils.getParam("userName");
            instance.phone = PreferenceUtils.getParam("phone");
            instance.pwd = PreferenceUtils.getParam("pwd");
            instance.merStatus = PreferenceUtils.getParam("merStatus");
            instance.merchantNo = PreferenceUtils.getParam("merchantNo");
        }
        return instance;
    }

    /**
     * Returns the same object as getInstance and does not reread preferences after the first load.
     */
    public static UserData getUserDataInSP() {
        return getInstance();
    }

    public static void removeUserInfo() {
        UserData userData = getInstance();
        // One chained assignment sets all six fields to null.
        userData.userId = userData.userName = userData.phone = userData.pwd = userData.merStatus = userData.merchantNo = null;
        userData.saveUserInfo();
    }

    /**
     * Setters do not persist on their own, so call this after changing fields; it always writes
     * all six keys.
     */
    public void saveUserInfo() {
        PreferenceUtils.saveParam("userId", userId);
        PreferenceUtils.saveParam("userName", userName);
        PreferenceUtils.saveParam("phone", phone);
        PreferenceUtils.saveParam("pwd", pwd);
        PreferenceUtils.saveParam("merStatus", merStatus);
        PreferenceUtils.saveParam("merchantNo", merchantNo);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setMerStatus(String merStatus) {
        this.merStatus = merStatus;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }
}
