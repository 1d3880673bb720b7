package com.brivanix.kuaiya.mvkPlayer;

import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's ABIs, most preferred first (used to pick the native player libraries).
 */
public class AbiUtils {

    public static List<String> getSupportedAbis(Context context) {
        List<String> abis = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis.addAll(Arrays.asList(Build.SUPPORTED_ABIS));
        } else {
            abis.add(Build.CPU_ABI);
            abis.add(Build.CPU_ABI2);
        }
        return abis;
    }
}
