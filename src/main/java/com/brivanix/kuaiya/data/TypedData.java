/*
 * Tags an optional extra object with an integer type; extra starts as null.
 */
package com.brivanix.kuaiya.data;

public class TypedData {
    public Object extra;
    public int type;

    public TypedData(int type) {
        this.type = type;
        extra = null;
    }
}
