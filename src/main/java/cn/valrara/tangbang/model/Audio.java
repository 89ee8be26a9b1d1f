/*
 * Immutable pair of an uploaded clip's address and length; both are kept as strings exactly as
 * given.
 */
package cn.valrara.tangbang.model;

/**
 * 已上传的语音：地址和时长(秒)
 */
public class Audio {
    private String url;
    private String length;

    public Audio(String url, String length) {
        this.url = url;
        this.length = length;
    }

    public String getUrl() {
        return url;
    }

    public String getLength() {
        return length;
    }
}
