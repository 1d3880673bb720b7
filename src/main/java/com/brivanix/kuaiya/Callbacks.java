/*
 * Declares a listener that receives a value as a float, an int or a string.
 */
package com.brivanix.kuaiya;

public class Callbacks {
    public interface ValueListener {
        void onFloatValue(float value);
        void onIntValue(int value);
        void onStringValue(String value);
    }
}
