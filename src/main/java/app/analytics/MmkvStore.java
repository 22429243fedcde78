/*
 * Shares one MMKV key-value store, reached statically, across the app.
 */
package app.analytics;

import com.tencent.mmkv.MMKV;

public class MmkvStore {

    // 使用多进程模式的 MMKV 实例
    public static MMKV store = MMKV.defaultMMKV(MMKV.MULTI_PROCESS_MODE, null);

}
