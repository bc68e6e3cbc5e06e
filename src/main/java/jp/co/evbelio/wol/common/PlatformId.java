/*
 * Lists the platform identifiers, where the order of declaration matters: valueOf(int) returns the
 * constant at that position, so 3 gives PLATFORM_ANDROID. Negative or too-large values give
 * PLATFORM_UNKNOWN.
 */
package jp.co.evbelio.wol.common;

/**
 * プラットフォームIDの定義。
 */
public enum PlatformId {
    /**
     * 不明
     */
    PLATFORM_UNKNOWN,
    /**
     * PC
     */
    PLATFORM_PC,
    /**
     * iOS
     */
    PLATFORM_IOS,
    /**
     * Android
     */
    PLATFORM_ANDROID;

    public static PlatformId getAndroidId() {
        return PLATFORM_ANDROID;
    }

    public static PlatformId valueOf(int param) {
        final PlatformId[] values = values();
        if (param >= 0 && param < values.length) {
            return values[param];
        } else {
            return PLATFORM_UNKNOWN;
        }
    }
}
