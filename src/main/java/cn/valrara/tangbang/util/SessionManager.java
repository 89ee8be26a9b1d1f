/*
 * Two static, app-wide collections; ArrayList and HashMap are unsynchronized, so use from several
 * threads needs outside locking.
 */
package cn.valrara.tangbang.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 本次登录期间缓存的数据，退出登录时清空
 */
public class SessionManager {
    public static final List<Object> cacheList = new ArrayList<Object>();
    public static final Map<String, Object> cacheMap = new HashMap<String, Object>();
}
