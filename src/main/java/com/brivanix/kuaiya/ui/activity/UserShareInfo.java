/*
 * Value holder with getters only, for one shared item's name, subtitle, icon and description,
 * optionally built from a DmZapyaUserShareModel. getDisplayText joins the name and the description
 * into one display line.
 */
package com.brivanix.kuaiya.ui.activity;

import android.text.TextUtils;

import com.brivanix.kuaiya.data.DmZapyaUserShareModel;

public class UserShareInfo {
    private String name;
    private String subtitle;
    private String icon;
    private String description;

    private int count;

    private DmZapyaUserShareModel shareModel;

    public UserShareInfo(String name, String subtitle, String icon, String description) {
        this(name, subtitle, icon, description, null);
    }

    public UserShareInfo(String name, String subtitle, String icon, String description, DmZapyaUserShareModel shareModel) {
        this.name = name;
        this.subtitle = subtitle;
        this.icon = icon;
        this.description = description;
        this.shareModel = shareModel;
        // count takes the model's type field; with no model it stays 0.
        if(shareModel!=null){
            count = shareModel.type;
        }
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public int getCount() {
        return count;
    }

    /**
     * Two spaces always separate the parts, even when either is empty. Name "A" with a null
     * description gives "A" followed by two spaces, and both empty give just the two spaces.
     */
    public String getDisplayText() {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }
        sb.append("  ");
        if (!TextUtils.isEmpty(description)) {
            sb.append(description);
        }
        return sb.toString();
    }
}
