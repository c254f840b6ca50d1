/*
 * Remembers, for the life of the process, which feed request urls were recorded, in a lazily
 * created static set; isExist returns false before any addRecord.
 */
package com.garrenor.joke;

import java.util.HashSet;

/**
 * 下拉刷新后产生的一些状态数据记录
 */
public class RefreshRecord
{
    // Feed请求记录
    private static HashSet<String> set;

    public static void addRecord(String url)
    {
        if (set == null)
        {
            set = new HashSet<String>();
        }
        set.add(url);
    }

    public static boolean isExist(String url)
    {
        boolean ret = false;
        if (set != null)
        {
            ret = set.contains(url);
        }
        return ret;
    }
}
