package com.brivanix.kuaiya;

import java.util.Map;

/**
 * What VideoPlayer needs to build its backend: type (0 ijk, 1 MPlayer, 2 flow), url, headers,
 * looping and speed, plus hardware decoding and the start position.
 */
public class PlayParams {
    private final int playerType;
    private final String url;
    private final Map<String, String> headers;
    private final boolean looping;
    private final float speed;
    public boolean useMediaCodec;
    public long seekAtStart;

    public PlayParams(int playerType, String url, Map<String, String> headers, boolean looping, float speed) {
        this.playerType = playerType;
        this.url = url;
        this.headers = headers;
        this.looping = looping;
        this.speed = speed;
    }

    public int getPlayerType() {
        return playerType;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isLooping() {
        return looping;
    }

    public float getSpeed() {
        return speed;
    }
}
