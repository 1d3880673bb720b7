// Replacement of the 7z library's native extractor on Apache Commons Compress (with XZ for
// LZMA/LZMA2): extracts the file entries of a .7z asset that the callback names.
package com.brivanix.lib7z;

import android.content.res.AssetManager;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.compress.utils.SeekableInMemoryByteChannel;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Z7Extractor {

    public static void extractAsset(AssetManager assetManager, String assetName, String outDir,
            ExtractCallback callback) throws IOException {
        byte[] archive;
        InputStream asset = assetManager.open(assetName);
        try {
            archive = IOUtils.toByteArray(asset);
        } finally {
            asset.close();
        }
        SevenZFile sevenZ = SevenZFile.builder()
                .setSeekableByteChannel(new SeekableInMemoryByteChannel(archive)).get();
        try {
            for (SevenZArchiveEntry entry : sevenZ.getEntries()) {
                if (entry.isDirectory()) {
                    continue;
                }
                String name = callback.onPreExtract(entry.getName(), entry.getSize());
                if (name == null) {
                    continue;
                }
                File out = new File(outDir, name);
                out.getParentFile().mkdirs();
                InputStream in = sevenZ.getInputStream(entry);
                OutputStream os = new FileOutputStream(out);
                try {
                    IOUtils.copy(in, os);
                } finally {
                    os.close();
                    in.close();
                }
            }
        } finally {
            sevenZ.close();
        }
    }
}
