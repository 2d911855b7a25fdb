package com.synolix.xciptv.model;

/**
 * A live TV category. The update screens only declare lists of it.
 */
public class LiveCategory {
}
