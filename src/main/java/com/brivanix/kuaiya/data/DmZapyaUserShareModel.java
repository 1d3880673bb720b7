/*
 * Holds the fields of one item a user shared and maps a type name to an integer category.
 */
package com.brivanix.kuaiya.data;

import java.io.Serializable;

public class DmZapyaUserShareModel implements Serializable {
	private static final long serialVersionUID = -6080102532782676824L;
	
	public long createTime;
	public String name;
	public int type;
    public String thumbnail;
    public String url;
    public long size;

    /**
     * "app" gives 0, "audio" 1, "video" 2 and "image" 3; any other value, null included, gives 4.
     */
    public static int categoryOf(String type) {
        return "app".equals(type)?0:"audio".equals(type)?1:("video".equals(type)?2:("image".equals(type)?3:4));
    }
}
