package com.synolix.xciptv.model;

/**
 * A live TV stream. The update screens only declare lists of it.
 */
public class LiveStream {
}
