/*
 * Reads Android system properties by reflection on the android.os.SystemProperties class,
 * returning null whenever the class or call is unavailable.
 */
package com.brivanix.kuaiya.ui.activity.permission;

import java.lang.reflect.Method;

class SystemPropertiesReader {
    /**
     * Loaded once at class initialization; if it is null, getMethod throws a NullPointerException
     * that getSystemProperty catches, so it returns null.
     */
    private static final Class<?> systemPropertiesClass = loadSystemPropertiesClass();

    public static String getSystemProperty(String name){
        String value = null;
        try {
            Method getMethod = systemPropertiesClass.getMethod("get", String.class);
            Object[] params1 = {name};
            value = (String) (getMethod.invoke(null,params1));
        } catch (Exception e) { }
        return value;
    }

    private static Class<?> loadSystemPropertiesClass(){
        Class<?> c = null;
        try{
            c = Class.forName("android.os.SystemProperties");
        }catch(ClassNotFoundException e){
        }
        return c;
    }
}
