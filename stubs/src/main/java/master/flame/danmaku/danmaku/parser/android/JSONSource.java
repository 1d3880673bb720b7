// Replacement of DanmakuFlameMaster's JSONSource: a stream read whole and parsed as a JSON array.
package master.flame.danmaku.danmaku.parser.android;

import master.flame.danmaku.danmaku.parser.IDataSource;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JSONSource implements IDataSource<JSONArray> {
    private final JSONArray data;

    public JSONSource(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        data = new JSONArray(out.toString());
    }

    @Override
    public JSONArray data() {
        return data;
    }
}
