// Stand-in for ShareSDK's Instagram platform: its name, for ShareSDK.getPlatform.
package cn.sharesdk.instagram;

public class Instagram {
    public static final String NAME = "Instagram";
}
