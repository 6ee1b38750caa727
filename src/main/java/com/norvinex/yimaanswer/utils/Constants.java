/*
 * Static slots for the chosen area's city id, province name and city name, shared across the
 * process and null until assigned.
 */
package com.norvinex.yimaanswer.utils;

/**
 * 选择城市时保存的地区：城市id、省名、城市名
 */
public class Constants {
    public static String areaid;
    public static String areanameP;
    public static String areanameC;
}
