// Stand-in for ShareSDK (a share service): hands out a Platform by its NAME constant.
package cn.sharesdk.framework;

public class ShareSDK {

    public static Platform getPlatform(String name) {
        return new Platform(name);
    }
}
