package com.instabug.featuresrequest.models;

/** Stand-in for the bug-reporting SDK's core: an item of a feature's timeline (shown short or toggled full). */
public class FeatureItem {
    private boolean toggled;
    private String localPath;

    public boolean isToggled() { return toggled; }
    public void setToggled(boolean toggled) { this.toggled = toggled; }
    public String getLocalPath() { return localPath; }
    public void setLocalPath(String localPath) { this.localPath = localPath; }
}
