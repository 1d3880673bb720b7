/*
 * Mutable record of one storage volume; safAccessible marks volumes written through SAF document
 * URIs.
 */
package com.brivanix.library.storage;

public class StorageVolume {
    public String volumeId;
    public String label;
    public String path;
    public boolean primary;
    public boolean removable;
    public boolean usb;
    public boolean safAccessible;
}
