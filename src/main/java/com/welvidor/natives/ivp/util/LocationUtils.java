/*
 * Maps numeric province ids to Chinese province names through a static SparseArray that is filled
 * once when the class loads. Id 0 returns a fixed "未填写" (not filled in) label, and ids not in the
 * table return null. getProvinceArray returns the same array object, so entries a caller adds or
 * removes change later lookups.
 */
package com.welvidor.natives.ivp.util;

import android.util.SparseArray;

public class LocationUtils {
    private static SparseArray<String> mProvinceArray = new SparseArray<String>();

    static {
        // Id 1 is the "其他" (other) entry; the named regions use the unbroken range 32 to 65.
        mProvinceArray.put(1, "其他");
        mProvinceArray.put(32, "北京");
        mProvinceArray.put(33, "天津");
        mProvinceArray.put(34, "河北");
        mProvinceArray.put(35, "山西");
        mProvinceArray.put(36, "内蒙古");
        mProvinceArray.put(37, "辽宁");
        mProvinceArray.put(38, "吉林");
        mProvinceArray.put(39, "黑龙江");
        mProvinceArray.put(40, "上海");
        mProvinceArray.put(41, "江苏");
        mProvinceArray.put(42, "浙江");
        mProvinceArray.put(43, "安徽");
        mProvinceArray.put(44, "福建");
        mProvinceArray.put(45, "江西");
        mProvinceArray.put(46, "山东");
        mProvinceArray.put(47, "河南");
        mProvinceArray.put(48, "湖北");
        mProvinceArray.put(49, "湖南");
        mProvinceArray.put(50, "广东");
        mProvinceArray.put(51, "广西");
        mProvinceArray.put(52, "海南");
        mProvinceArray.put(53, "重庆");
        mProvinceArray.put(54, "四川");
        mProvinceArray.put(55, "贵州");
        mProvinceArray.put(56, "云南");
        mProvinceArray.put(57, "西藏");
        mProvinceArray.put(58, "陕西");
        mProvinceArray.put(59, "甘肃");
        mProvinceArray.put(60, "青海");
        mProvinceArray.put(61, "宁夏");
        mProvinceArray.put(62, "新疆");
        mProvinceArray.put(63, "香港");
        mProvinceArray.put(64, "澳门");
        mProvinceArray.put(65, "台湾");
    }


    public static String getProvinceById(int id) {
        // 0 表示未填写地区
        if (id == 0) {
            return "未填写";
        }
        // SparseArray.get returns null for absent keys such as 2 or 66, so callers must handle
        // null.
        return mProvinceArray.get(id);
    }

    public static SparseArray<String> getProvinceArray() {
        return mProvinceArray;
    }
}
