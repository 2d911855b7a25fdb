/*
 * Empty holder type whose nested EpgEntry class declares no members.
 */
package com.synolix.xciptv.epg;

/**
 * Guide data. The update screens only declare lists of its entries.
 */
public class EpgData {
    public static class EpgEntry {
    }
}
