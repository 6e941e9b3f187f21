/*
 * One merchant category: a value, a display name, a background resource id and a selection flag.
 * GalleryAdapter displays the name and the resource.
 */
package com.albeza.albeza_shop.model;

/**
 * 商户分类
 */
public class AcqMerTypeEntity {
    private String sys_value;
    private String sys_name;
    private int resId;
    /**
     * Only a setter exists, so this class sets the flag but never reads it.
     */
    private boolean selected;

    /**
     * The no-argument constructor leaves every field at its default, which lets Gson build
     * instances.
     */
    public AcqMerTypeEntity() {
    }

    public AcqMerTypeEntity(String sys_value, String sys_name, int resId, boolean selected) {
        this.sys_value = sys_value;
        this.sys_name = sys_name;
        this.resId = resId;
        this.selected = selected;
    }

    public String getSys_value() {
        return sys_value;
    }

    public void setSys_value(String sys_value) {
        this.sys_value = sys_value;
    }

    public String getSys_name() {
        return sys_name;
    }

    public void setSys_name(String sys_name) {
        this.sys_name = sys_name;
    }

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
