/*
 * Walks a compilation unit's tree and, at each method or constructor declaration, hands it to the
 * registered instrumentation for MethodTree. It then keeps scanning into the method's now
 * rewritten body, so methods of local and anonymous classes inside it are visited too.
 */
package com.github.melrono.mop.instrumentation;

import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreePathScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstrumentationProcessor extends TreePathScanner<Void, Void> {

    private InstrumentationContext context = null;
    private List<MOPInstrumentation<? extends Tree>> availInstrumentations = null;

    @SafeVarargs
    public InstrumentationProcessor(InstrumentationContext instruContext, 
               MOPInstrumentation<? extends Tree> ...instrumentation) {
        this.context = instruContext;                
        this.availInstrumentations = new ArrayList<>();
        // A null or empty argument list leaves the list empty, and visitMethod then rewrites
        // nothing.
        if(instrumentation != null && instrumentation.length != 0) {
            this.availInstrumentations.addAll(Arrays.asList(instrumentation));
        }
    }

    @Override
    public Void visitMethod(MethodTree method, Void unused) {
        MethodInstrumentation methodInstrumentation = 
                (MethodInstrumentation) findInstrumentation(MethodTree.class);
        if(methodInstrumentation != null) {
            methodInstrumentation.instrument(method, this.context);
        }
        return super.visitMethod(method, unused);
    }

    @SuppressWarnings("unchecked")
    private MOPInstrumentation<? extends Tree> findInstrumentation(Class<? extends Tree> type) {
        // Compares Class objects by identity and returns the first match, or null when none is
        // registered for that type.
        return this.availInstrumentations.stream()
                        .filter(instr ->  instr.getInstrumentationType() == type).findFirst().orElse(null);
    }
}
