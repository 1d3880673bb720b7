/*
 * Serializable holder for a role name and its type, mapped by Gson to the short JSON keys "r" and
 * "t".
 */
package com.brivanix.kuaiya.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RoleInfo implements Serializable {

    @SerializedName("r")
    public String roleName;
    @SerializedName("t")
    public String type;
}
