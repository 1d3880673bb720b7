/*
 * Empty abstract base that preference helpers such as ContactPrefs extend.
 */
package com.brivanix.kuaiya.es.data.prefs;

public abstract class BasePrefs {
}
