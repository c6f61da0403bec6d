/*
 * Carries the name of a method to look for through a tree scan and keeps the MethodTree the
 * scanner records on a match; until then the tree is null.
 */
package com.github.melrono.mop.treevisitorcontext;

import com.sun.source.tree.MethodTree;

public class MethodTreeVistorContext {

    private String methodName;
    private MethodTree methodTree;

    public String getMethodName() {
        return methodName;
    }


    public MethodTreeVistorContext(String methodName) {
        this.methodName = methodName;
    }

    public MethodTree getMethodTree() {
        return methodTree;
    }

    public void setMethodTree(MethodTree methodTree) {
        this.methodTree = methodTree;
    }
}
