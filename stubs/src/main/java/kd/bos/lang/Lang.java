// Stand-in for the host platform: the user's language (zh_CN here).
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
