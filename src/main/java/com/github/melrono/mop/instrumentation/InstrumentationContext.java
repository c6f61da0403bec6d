/*
 * Carries one compilation unit together with the javac services a rewrite needs: the tree factory,
 * the name table, element utilities and the log. The plugin builds a new instance for each unit it
 * scans, and MethodInstrumentation reads it through the getters while generating code. No setters
 * exist, so the values stay as constructed.
 */
package com.github.melrono.mop.instrumentation;

import com.sun.source.tree.CompilationUnitTree;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Names;

public class InstrumentationContext {
    
    private CompilationUnitTree compilationUnit;
    /**
     * Shared factory whose position, set by the last at(...) call, is given to every tree it
     * creates next.
     */
    private TreeMaker treeMaker;
	private Names symbolsTable;
	private JavacElements javacElems;
	private Log javacLogger;
    
    public InstrumentationContext(CompilationUnitTree compilationUnit, Context context, TreeMaker treeMaker, 
                            Names symbolsTable, JavacElements javacElems, Log javacLogger) {
        this.compilationUnit = compilationUnit;
        this.treeMaker = treeMaker;
        this.symbolsTable = symbolsTable;
        this.javacElems = javacElems;
        this.javacLogger = javacLogger;
    }

    public CompilationUnitTree getCompilationUnit() {
        return compilationUnit;
    }

    public TreeMaker getTreeMaker() {
        return treeMaker;
    }

    public Names getSymbolsTable() {
        return symbolsTable;
    }

    public JavacElements getJavacElems() {
        return javacElems;
    }

    public Log getJavacLogger() {
        return javacLogger;
    }
    
}
