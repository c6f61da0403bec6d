package com.github.melrono.mop.instrumentation;

import com.sun.source.tree.Tree;

/**
 * Contract for a rewrite of one kind of javac tree; the processor selects an implementation by
 * comparing getInstrumentationType.
 */
public interface MOPInstrumentation<T extends Tree> {
    
    /**
     * Instruments the java compiler AST to enhance code
     * @param t tree to instrument
     * @param context InstrumentationContext
     */
    public void instrument(T t, InstrumentationContext context);
    
    /**
     * get the type of the tree that the implementation classes intended to instrument 
     * 
     * @return Type of the tree that the implementation class intended to instrument
     */
    public Class<T> getInstrumentationType();

}
