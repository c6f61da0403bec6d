/*
 * Builds and rewrites javac syntax trees through TreeMaker for compile-time instrumentation. Call
 * chains are split into their receivers so createNewClassInitStat can guard an assignment with
 * non-null checks and fall back to constructing a new instance. A call to a method declared in the
 * same unit can be lifted into a new local variable, which replaceMethodCallByVariable then puts
 * in place of the call. The static methods keep no state, but several mutate the lists and trees
 * passed in.
 */
package com.github.melrono.mop.util;

import com.github.melrono.mop.instrumentation.InstrumentationContext;
import com.github.melrono.mop.treevisitorcontext.MethodTreeVistorContext;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.Tree;
import com.sun.source.util.TreeScanner;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ASTHelper {
    private ASTHelper() {

    }

    /**
     * Gives expr = new className(), or, when the initializer is a call chain such as a.b(), expr =
     * (a != null && a.b() != null) ? a.b() : new className(); the split list [a.b(), a] is
     * reversed so receivers are checked first.
     */
    public static JCTree.JCStatement createNewClassInitStat(Names symbolTable, TreeMaker factory, JCTree.JCExpression expr
                                               , JCTree.JCVariableDecl resolveVariableDecl,String className){
        JCTree.JCExpressionStatement statement;
        if (resolveVariableDecl.getInitializer() instanceof JCTree.JCMethodInvocation) {
            List<JCTree.JCExpression> initializerMethodExpr = new ArrayList<>();
            splitChainedPropertyAccessExpr(initializerMethodExpr,
                    (JCTree.JCMethodInvocation) resolveVariableDecl.getInitializer());
            Collections.reverse(initializerMethodExpr);

            // at(expr.pos) runs before the arguments are built, so every new node here takes the
            // target's position.
            statement = factory.Exec(factory.at(expr.pos).Assign(expr,
                    factory.Conditional(factory.Parens(createBinaryConditons(factory, initializerMethodExpr)),
                            resolveVariableDecl.getInitializer(),
                            createNewClass(symbolTable,factory,className))));
        } else {
            statement = factory.Exec(factory.at(expr.pos).Assign(expr, createNewClass(symbolTable,factory,className)));
        }
        return statement;
    }

    /**
     * Needs a non-empty list and empties it from the head: [a, a.b(), a.b().c()] gives a != null
     * && (a.b() != null && a.b().c() != null).
     */
    public static JCTree.JCExpression createBinaryConditons(TreeMaker factory, List<JCTree.JCExpression> objects) {
        JCTree.JCExpression jcExpression = objects.get(0);
        if (objects.size() == 1) {
            return createNonNullBinaryCondition(factory, objects.get(0));
        }

        objects.remove(0);
        return factory.Binary(JCTree.Tag.AND,
                createNonNullBinaryCondition(factory, jcExpression),
                objects.size() > 1 ? createBinaryConditons(factory, objects) : createNonNullBinaryCondition(factory,
                        objects.get(0)));
    }

    public static JCTree.JCNewClass createNewClass(Names symbolTable,TreeMaker factory, String className) {
        // Text after the first $ is kept and built through this, so Outer$Inner gives this.new
        // Inner() and java.util.ArrayList gives new java.util.ArrayList().
        boolean isInnerClass = className.contains("$");
        String resolvedTypeName = isInnerClass ?
                className.substring(className.indexOf("$") + 1) : className;

        JCTree.JCIdent parentClassIdent = isInnerClass ? factory.Ident(symbolTable.fromString("this")) : null;

        return factory.NewClass(parentClassIdent, com.sun.tools.javac.util.List.nil(),
                buildClassExpression(resolvedTypeName,factory,symbolTable),
                com.sun.tools.javac.util.List.nil(), null);
    }

    public static JCTree.JCExpression createMemberAccessExpr(TreeMaker make,JavacElements javacElems,String path){
        return createMemberAccessExpr(make,javacElems,path.split("\\."));
    }

    /**
     * components must be non-empty; a, b, c folds into Select(Select(Ident a, b), c).
     */
    public static JCTree.JCExpression createMemberAccessExpr(TreeMaker make,JavacElements javacElems,String... components){
        JCTree.JCExpression result = make.Ident(javacElems.getName(components[0]));
        for (int i = 1 ; i < components.length ; ++i){
            result = make.Select(result, javacElems.getName(components[i]));
        }
        return result;
    }


    /**
     * Same folding via Names; an undotted name returns the bare Ident.
     */
    public static JCTree.JCExpression buildClassExpression(String className, TreeMaker factory, Names symbolsTable) {
        String[] parts = className.split("\\.");
        JCTree.JCFieldAccess selector = null;
        JCTree.JCIdent identifier = factory.Ident(symbolsTable.fromString(parts[0]));

        for (int i = 1; i < parts.length; i++) {
            selector = factory.Select(selector == null ? identifier : selector, symbolsTable.fromString(parts[i]));
        }
        return selector == null ? identifier : selector;
    }

    /**
     * Appends outermost first, recursing through member-select receivers: a.b().c() adds
     * a.b().c(), a.b(), then a, while a receiver like this.x ends the walk without being added.
     */
    public static void splitChainedPropertyAccessExpr(List<JCTree.JCExpression> objects, JCTree.JCExpression invocation) {

        JCTree.JCExpression meth = null;
        if (invocation instanceof JCTree.JCMethodInvocation || invocation instanceof JCTree.JCIdent)
            objects.add(invocation);

        if (invocation instanceof JCTree.JCMethodInvocation)
            meth = ((JCTree.JCMethodInvocation) invocation).meth;

        if (meth != null && meth.getKind() == Tree.Kind.MEMBER_SELECT)
            splitChainedPropertyAccessExpr(objects, ((JCTree.JCFieldAccess) meth).selected);

    }




    public static JCTree.JCBinary createNonNullBinaryCondition(TreeMaker factory, JCTree.JCExpression ltExpr) {
        // A BOT literal with value null is javac's null literal, so this builds ltExpr != null.
        return factory.Binary(JCTree.Tag.NE, ltExpr, factory.Literal(TypeTag.BOT, null));
    }

    public static JCTree.JCBinary createIsNullBinaryCondition(TreeMaker factory, JCTree.JCExpression ltExpr) {
        return factory.Binary(JCTree.Tag.EQ, ltExpr, factory.Literal(TypeTag.BOT, null));
    }

    /**
     * Finds the call to a bare method name at the root of a chain and swaps it for an identifier
     * named varLclMthdCall: with foo123, foo().bar().baz() is rewritten in place to
     * foo123.bar().baz(), a lone foo() yields a new identifier, and anything else comes back
     * unchanged.
     */
    public static JCTree.JCExpression replaceMethodCallByVariable(Names symbolsTable, TreeMaker factory,
                                                            JCTree.JCExpression selected, String varLclMthdCall) {
        JCTree.JCExpression meth = null;
        if (selected instanceof JCTree.JCMethodInvocation) {
            meth = ((JCTree.JCMethodInvocation) selected).meth;
            if (((JCTree.JCMethodInvocation) selected).meth instanceof JCTree.JCIdent) {
                return factory.Ident(symbolsTable.fromString(varLclMthdCall));
            }
        }

        if (meth != null && meth.getKind() == Tree.Kind.MEMBER_SELECT) {
            JCTree.JCExpression selected2 = ((JCTree.JCFieldAccess) meth).selected;

            if (selected2 instanceof JCTree.JCMethodInvocation &&
                    ((JCTree.JCMethodInvocation) selected2).meth instanceof JCTree.JCIdent) {
                ((JCTree.JCFieldAccess) meth).selected = factory.Ident(symbolsTable.fromString(varLclMthdCall));

                return selected;
            } else
                replaceMethodCallByVariable(symbolsTable, factory, selected2, varLclMthdCall);
        }
        return selected;
    }

    public static JCTree.JCVariableDecl replaceLocalMethodCallByVarDecl(InstrumentationContext context,
                                                                            JCTree.JCExpression expr, JCTree.JCExpression initializer) {
        JCTree.JCMethodInvocation methInv;
        JCTree.JCIdent methIdent;
        // expr must be a call to a bare method name, or these casts throw ClassCastException.
        methInv = (JCTree.JCMethodInvocation) expr;
        methIdent = (JCTree.JCIdent) methInv.meth;

        String localmethodname = methIdent.name.toString();
        // For example, getFoo with nanoTime 51234 gives getFoo51234.
        String varLclMthdCall = localmethodname + System.nanoTime();
        MethodTreeVistorContext mCtx = new MethodTreeVistorContext(localmethodname);

        // find the method declaration used as the invoked local method
        context.getCompilationUnit().accept(new TreeScanner<MethodTree, MethodTreeVistorContext>() {
            @Override
            public MethodTree visitMethod(MethodTree tree, MethodTreeVistorContext ctx) {
                // Matching is by name only and scanning goes on after a hit, so among overloads
                // the last one visited is kept.
                if (tree.getName().toString().equals(ctx.getMethodName())){
                    ctx.setMethodTree(tree);
                }
                return super.visitMethod(tree, ctx);
            }
        }, mCtx);


        TreeMaker factory = context.getTreeMaker();
        // The local has no modifiers, the found method's return type tree, and initializer or, if
        // that is null, the call itself; with no such method in the unit, reading restype throws
        // NullPointerException.
        return factory.VarDef(
                factory.Modifiers(0),
                context.getSymbolsTable().fromString(varLclMthdCall),
                ((JCTree.JCMethodDecl) mCtx.getMethodTree()).restype,
                initializer == null ? expr : initializer);

    }


}
