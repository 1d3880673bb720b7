// Stand-in for ShareSDK's GooglePlus platform: its name, for ShareSDK.getPlatform.
package cn.sharesdk.google;

public class GooglePlus {
    public static final String NAME = "GooglePlus";
}
