package com.github.melrono.mop.appliance.annotations;

/**
 * The rewrites that MethodInstrument can ask for.
 */
public enum MethodInstrumentType {
    /**
     * The default of MethodInstrument.type() when no type is given.
     */
    NULL_FREE,
    MAPPING
}
