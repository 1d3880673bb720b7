/*
 * Name and count of one role, starting empty and zero.
 */
package com.brivanix.kuaiya.data;

import java.io.Serializable;

public class Role implements Serializable {
    public String name = "";
    public int count = 0;
}
