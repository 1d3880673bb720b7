// Replacement of the 7z library's extract callback: asked once per file entry of the archive.
package com.brivanix.lib7z;

public interface ExtractCallback {
    /** Returns the entry's output path relative to the output folder, or null to skip it. */
    String onPreExtract(String name, long size);
}
