/*
 * Holds one installed app's name, package name, icon and install time, together with a boolean
 * check flag. It has getters and setters and no logic. It can be built empty and filled through
 * setters, or filled all at once through the five-argument constructor.
 */
package com.aldenix.vpnproxy.bean;

import android.graphics.drawable.Drawable;

public class PackageInfoBean {
    private String appName;
    private String packageName;
    private boolean isCheck;
    private Drawable drawableIcon;
    private long installTime;

    /**
     * Leaves every field at its default: null strings and icon, false check and zero install time.
     */
    public PackageInfoBean(){}

    public PackageInfoBean(String appName, String packageName, boolean isCheck, Drawable drawableIcon, long installTime) {
        this.appName = appName;
        this.packageName = packageName;
        this.isCheck = isCheck;
        this.drawableIcon = drawableIcon;
        this.installTime = installTime;
    }

    public String getAppName() {
        return this.appName;
    }

    public String getPackageName() {
        return this.packageName;
    }

    /**
     * Named getCheck rather than isCheck, so code using bean naming has to call it by this name.
     */
    public boolean getCheck() {
        return this.isCheck;
    }

    public Drawable getDrawableIcon() {
        return this.drawableIcon;
    }

    public long getInstallTime() {
        return this.installTime;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setCheck(boolean isCheck) {
        this.isCheck = isCheck;
    }

    public void setDrawableIcon(Drawable drawableIcon) {
        this.drawableIcon = drawableIcon;
    }

    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }
}
