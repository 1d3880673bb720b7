// Replacement of DanmakuFlameMaster's DanmakuLoaderFactory with its AcFun loader, which reads the
// JSON array format ("c" attributes, "m" text) into a JSONSource.
package master.flame.danmaku.danmaku.loader.android;

import master.flame.danmaku.danmaku.loader.ILoader;
import master.flame.danmaku.danmaku.loader.IllegalDataException;
import master.flame.danmaku.danmaku.parser.IDataSource;
import master.flame.danmaku.danmaku.parser.android.JSONSource;

import java.io.InputStream;

public class DanmakuLoaderFactory {
    public static final String TAG_ACFUN = "acfun";

    public static ILoader create(String tag) {
        // In this stub any tag but "acfun", the library's "bili" tag included, gives null.
        return TAG_ACFUN.equalsIgnoreCase(tag) ? new AcFunDanmakuLoader() : null;
    }

    private static class AcFunDanmakuLoader implements ILoader {
        private JSONSource dataSource;

        @Override
        public void load(InputStream in) throws IllegalDataException {
            try {
                dataSource = new JSONSource(in);
            } catch (Exception e) {
                throw new IllegalDataException(e);
            }
        }

        @Override
        public IDataSource<?> getDataSource() {
            return dataSource;
        }
    }
}
