/*
 * Holds shared string constants: the plugin name and the qualified text of two method
 * instrumentation types.
 */
package com.github.melrono.mop.util;

public final class MOPConstants {
    public static final String MOP_PLUGIN_NAME = "MOP";
    public static final String METHOD_INSTRUMENT_TYPE_NULL_FREE = "MethodInstrumentType.NULL_FREE";
    public static final String METHOD_INSTRUMENT_TYPE_MAPPING = "MethodInstrumentType.MAPPING";
}
