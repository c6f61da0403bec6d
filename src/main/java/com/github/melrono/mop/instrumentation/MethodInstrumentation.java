/*
 * Rewrites the body of a method annotated with MethodInstrument so that chained getter calls run
 * only when conditions built from the chain's links hold. instrument looks at top-level statements
 * only. A single-argument call on a qualified receiver, whose argument is itself a call chain, is
 * wrapped by createIfStatementFor. A returned call chain is wrapped by an if whose else returns
 * null. In mapping mode createInitStatments also generates code that prepares the receiver chain,
 * and buildTryCatchNPEForLocalMethodCall evaluates local calls into variables inside a try
 * catching NullPointerException. Each rewrite replaces the statement in a copied list and assigns
 * that list back to the body.
 */
package com.github.melrono.mop.instrumentation;

import static com.github.melrono.mop.util.ASTHelper.buildClassExpression;
import static com.github.melrono.mop.util.ASTHelper.createBinaryConditons;
import static com.github.melrono.mop.util.ASTHelper.createIsNullBinaryCondition;
import static com.github.melrono.mop.util.ASTHelper.createMemberAccessExpr;
import static com.github.melrono.mop.util.ASTHelper.createNewClassInitStat;
import static com.github.melrono.mop.util.ASTHelper.replaceLocalMethodCallByVarDecl;
import static com.github.melrono.mop.util.ASTHelper.replaceMethodCallByVariable;
import static com.github.melrono.mop.util.ASTHelper.splitChainedPropertyAccessExpr;

import com.github.melrono.mop.appliance.annotations.MethodInstrument;
import com.github.melrono.mop.appliance.util.ReflUtil;
import com.github.melrono.mop.util.MOPConstants;
import com.sun.source.tree.AnnotationTree;
import com.sun.source.tree.BlockTree;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.tree.MethodTree;
import com.sun.source.tree.StatementTree;
import com.sun.tools.javac.code.TypeTag;
import com.sun.tools.javac.tree.JCTree;
import com.sun.tools.javac.tree.JCTree.JCAssign;
import com.sun.tools.javac.tree.JCTree.JCBinary;
import com.sun.tools.javac.tree.JCTree.JCBlock;
import com.sun.tools.javac.tree.JCTree.JCClassDecl;
import com.sun.tools.javac.tree.JCTree.JCExpression;
import com.sun.tools.javac.tree.JCTree.JCExpressionStatement;
import com.sun.tools.javac.tree.JCTree.JCFieldAccess;
import com.sun.tools.javac.tree.JCTree.JCIdent;
import com.sun.tools.javac.tree.JCTree.JCIf;
import com.sun.tools.javac.tree.JCTree.JCMethodInvocation;
import com.sun.tools.javac.tree.JCTree.JCNewClass;
import com.sun.tools.javac.tree.JCTree.JCReturn;
import com.sun.tools.javac.tree.JCTree.JCStatement;
import com.sun.tools.javac.tree.JCTree.JCTry;
import com.sun.tools.javac.tree.JCTree.JCVariableDecl;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Log.WriterKind;
import com.sun.tools.javac.util.Names;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class MethodInstrumentation implements MOPInstrumentation<MethodTree> {

    /**
     * Set by each instrument call and read by the private helpers, so an instance always works
     * with the context of the method it was last given.
     */
    private InstrumentationContext context = null;

    @Override
    public Class<MethodTree> getInstrumentationType() {
        return MethodTree.class;
    }

    @Override
    public void instrument(MethodTree method, InstrumentationContext instruContext) {

        this.context = instruContext;
        BlockTree body = method.getBody();

        // The annotation is matched by its source spelling, so only a use written as the simple
        // name MethodInstrument is found, and the first such use wins.
        AnnotationTree methodInstrumentAnnotation = method.getModifiers()
                .getAnnotations().stream()
                .filter(annotation -> MethodInstrument.class.getSimpleName()
                        .equals(annotation.getAnnotationType().toString()))
                .findFirst().orElse(null);

        // An abstract or interface method has no body to rewrite.
        if (methodInstrumentAnnotation == null || body == null) {
            return;
        }

        String methodInstrumentType = getMethodInstrumentType(methodInstrumentAnnotation);
        this.context.getJavacLogger().printRawLines(WriterKind.NOTICE,
                "MOP instrumenting method :: " + method.getName().toString());
        // The loop walks the list taken before any rewrite; each rewrite assigns a new list to the
        // body, so guards and inserted declarations are not revisited here.
        List<? extends StatementTree> statements = body.getStatements();
        for (StatementTree statement: statements) {

            if (statement instanceof JCExpressionStatement) {

                JCExpressionStatement expressionStatement 
                            = (JCExpressionStatement) statement;

                // Keeps only calls with exactly one argument whose method is selected from a
                // receiver, as in target.setName(src.getA().getName()); a bare call like log(x),
                // or a call with zero or two arguments, is left as it is.
                if (!(expressionStatement.expr instanceof JCMethodInvocation)
                    || (((JCMethodInvocation)expressionStatement.expr).args.isEmpty())
                    || !(((JCMethodInvocation)expressionStatement.expr).args.size() <= 1)
                    || !(((JCMethodInvocation)expressionStatement.expr).meth instanceof JCFieldAccess)) {

                    continue;
                }

                List<JCExpression> argsList = ((JCMethodInvocation) expressionStatement.expr).args;

                // The filter above leaves exactly one argument, so this runs once; an argument
                // that is not a call, such as a plain variable, is left unguarded.
                for (JCExpression argsExpr : argsList) {

                    if (!(argsExpr instanceof JCMethodInvocation)) {
                        continue;
                    }

                    List<JCExpression> objects = new ArrayList<>();
                    splitChainedPropertyAccessExpr(objects, (JCMethodInvocation) argsExpr);

                    // The reversal sets the order the rest of this method relies on, in which
                    // element 0 is treated as the start of the chain.
                    Collections.reverse(objects);
                    List<JCStatement > statsToBeInserted = new ArrayList<>();
                    
                    // When the chain starts with an unqualified local call, as in load().getA(),
                    // that call is moved into a variable declared before the guard. The argument
                    // is rewritten to read it, so conditions built from argsExpr test the
                    // variable, and the statement's argument list is reset so the guarded call
                    // reads it too.
                    if (objects.get(0) instanceof JCMethodInvocation
                            && ((JCMethodInvocation) objects.get(0)).meth instanceof JCIdent) {
                        JCVariableDecl replaceLocalMethodCallByVarDecl = replaceLocalMethodCallByVarDecl(context, objects.get(0), null);
                        statsToBeInserted.add(replaceLocalMethodCallByVarDecl);
                        argsExpr = replaceMethodCallByVariable(this.context.getSymbolsTable(), this.context.getTreeMaker(),
                                argsExpr, replaceLocalMethodCallByVarDecl.getName().toString());
                        ((JCMethodInvocation) expressionStatement.expr).args = com.sun.tools.javac.util.List.of(argsExpr);
                    }

                    JCIf guardStatement = createIfStatementFor(methodInstrumentType, body, expressionStatement, argsExpr);

                    // Without a guard nothing is spliced into the body.
                    if (guardStatement != null) {
                        JCBlock bodyBlock = (JCBlock) method.getBody();
                        com.sun.tools.javac.util.List<JCStatement> stats = bodyBlock.stats;
                        List<JCStatement> statsDup = new ArrayList<>(stats);
                        // The statement is found in a copy of the current body and replaced by the
                        // guard. Any local-call variable is inserted at the same index so it comes
                        // first: for body [a, s, b] with variable d this gives [a, d, guard, b].
                        int indexOf = statsDup.indexOf(expressionStatement);
                        statsDup.set(indexOf, guardStatement);
                        statsDup.addAll(indexOf, statsToBeInserted);
                        bodyBlock.stats = com.sun.tools.javac.util.List.from(statsDup);
                    }
                }
            }
            
            else if (statement instanceof JCReturn) {
                JCReturn returnStatement = (JCReturn) statement;
                // Only a returned call chain is guarded; return x; and a bare return pass through.
                if (!(returnStatement.expr instanceof JCMethodInvocation)) {
                    continue;
                }
                List<JCExpression> objects = new ArrayList<>();
                splitChainedPropertyAccessExpr(objects, (JCMethodInvocation) returnStatement.expr);
                TreeMaker factory = this.context.getTreeMaker();
                if (!objects.isEmpty()) {
                    Collections.reverse(objects);
                    // The returned call moves into the then-block, and at(...) gives the new nodes
                    // the returned expression's position so diagnostics point back to it.
                    JCIf returnGuard 
                            = factory.at(returnStatement.expr.pos)
                                    .If(
                                    factory.Parens(createBinaryConditons(factory, objects)), 
                                    factory.Block(0l, 
                                            com.sun.tools.javac.util.List.of(
                                                    factory.Return(returnStatement.expr))), 
                                    null);
                    // The else returns the null literal, so the method returns null whenever the
                    // chain's conditions fail.
                    returnGuard.elsepart
                            = factory.Return(factory.Literal(TypeTag.BOT, null));
                    if (returnGuard != null) {
                        JCBlock bodyBlock = (JCBlock) method.getBody();
                        com.sun.tools.javac.util.List<JCStatement> stats = bodyBlock.stats;
                        List<JCStatement> statsDup = new ArrayList<>(stats);
                        int indexOf = statsDup.indexOf(returnStatement);
                        statsDup.set(indexOf, returnGuard);
                        bodyBlock.stats = com.sun.tools.javac.util.List.from(statsDup);
                    }
                }
            }
        }
    }

    /**
     * Builds the statements that, in mapping mode, prepare the receiver chain of the call
     * statement before the call runs. Segments are handled in the order the reversed split gives
     * them. A variable declared in the body gets an object created under its condition, a local
     * call is evaluated inside a try that may clear the flag varInitFieldSts, and a qualified
     * getter gets a ReflUtil.initField call gated by that same flag.
     */
    private List<JCStatement> createInitStatments(BlockTree body, 
            JCExpressionStatement expressionStatement, JCVariableDecl varInitFieldSts) {

        // The receiver, e.g. target.getB() in target.getB().setName(...), is what gets prepared
        // here; the argument chain is guarded separately by createIfStatementFor.
        JCExpression selected = ((JCFieldAccess) ((JCMethodInvocation) expressionStatement.expr).meth).selected;
        TreeMaker factory = this.context.getTreeMaker();

        List<JCExpression> objects = new ArrayList<>();
        splitChainedPropertyAccessExpr(objects, selected);
        Collections.reverse(objects);

        List<JCStatement> initStats = new ArrayList<>();

        for (JCExpression expr : objects) {
            JCBinary createIfStatementBinaryExprForNull = createIsNullBinaryCondition(factory, expr);
            if (expr instanceof JCIdent) {

                // Only declarations directly in the method body are found. A parameter or field
                // gives null and is not created; the links after it are still filled.
                JCVariableDecl resolveVariableDecl = resolveVariableDecl((JCIdent) expr, body);
                if (resolveVariableDecl == null) {
                    continue;
                }
                // A variable initialized with new already holds an object, so null is returned:
                // the statements built so far are dropped, and the caller adds no init statements
                // at all.
                if (resolveVariableDecl.getInitializer() instanceof JCNewClass) {
                    return null;
                }

                /* create new obj var = new obj with props initialized */
                JCStatement assign = createNewClassInitStat(this.context.getSymbolsTable(),
                                factory, expr, resolveVariableDecl, resolveType((JCIdent) expr, body));
                // add statment to init the object.
                initStats.add(factory.at(expr.pos).If(
                            factory.Parens(createIfStatementBinaryExprForNull),
                            factory.Block(0l, 
                                        com.sun.tools.javac.util.List.of(
                                                assign)), null));
            }

            else if (expr instanceof JCMethodInvocation) {

                // For an unqualified local call, as in helper().getB().setName(...), the catch
                // block clears the flag, so an NPE from the call keeps the guarded call and later
                // field fills from running.
                if (((JCMethodInvocation) expr).meth instanceof JCIdent) {
                    JCExpression varInitFieldStsIdent = factory.Ident(varInitFieldSts.name);
                    JCBlock catchBlock = factory.Block(0l, 
                                com.sun.tools.javac.util.List.of(
                                    factory.Exec(factory.Assign(varInitFieldStsIdent, 
                                                    factory.Literal(Boolean.FALSE)))));
                    // build try catch for NPE of local method calls 
                    ((JCFieldAccess) ((JCMethodInvocation) expressionStatement.expr).meth).selected 
                                    = buildTryCatchNPEForLocalMethodCall(selected, factory, initStats, 
                                                        varInitFieldStsIdent, expr, catchBlock);
                }

                else {

                     /*field.bfield1.bfield2.bfield3.method(..)*/

                    // ReflUtil.initField(this, field, fieldName)
                    JCFieldAccess fieldAccess = (JCFieldAccess) ((JCMethodInvocation) expr).meth;
                    // Builds ReflUtil.initField(this, owner, "name") so the field named by the
                    // last segment is filled when it is null and no local call before it failed.
                    ArrayList<JCExpression> newArgs = new ArrayList<>();
                    // The string literal is the selected member's name as written, e.g. "getB" for
                    // owner.getB().
                    newArgs.add(factory.Ident(this.context.getSymbolsTable().fromString("this")));
                    newArgs.add(fieldAccess.selected);
                    newArgs.add(factory.Literal(TypeTag.CLASS, fieldAccess.name.toString()));
                    JCMethodInvocation fieldInitCall = factory.Apply(com.sun.tools.javac.util.List.nil(),
                            createMemberAccessExpr(this.context.getTreeMaker(), this.context.getJavacElems(),
                                    ReflUtil.class.getName() + ".initField"), com.sun.tools.javac.util.List.from(newArgs));
                    // The flag comes first in the &&, so after a failed local call neither the
                    // condition nor the fill is evaluated.
                    initStats.add(factory.at(expr.pos).If(
                                factory.Parens(factory.Binary(JCTree.Tag.AND,
                                        factory.Ident(varInitFieldSts.name), createIfStatementBinaryExprForNull)),
                                factory.Block(0l, 
                                            com.sun.tools.javac.util.List.of(
                                                    factory.Exec(fieldInitCall))), 
                                null));

                }
            }
        }

        return initStats;
    }

    /**
     * Adds to initStats a variable for the local call, initialized to null, followed by try { var
     * = call; flag = cond(var) ? false : true; } catch (NullPointerException ex) { catchBlock },
     * where cond is createIsNullBinaryCondition. It returns selected with the call replaced by
     * that variable. The flag thus ends up false when the call throws the NPE or when the
     * condition holds for its result.
     */
    private JCExpression buildTryCatchNPEForLocalMethodCall(
            JCExpression selected, TreeMaker factory,             
            List<JCStatement> initStats, JCExpression varInitFieldStsIdent, JCExpression expr,
            JCBlock catchBlock) {
        
        // replace local method call by var decl
        JCVariableDecl varLclMthdCallDef 
                            = replaceLocalMethodCallByVarDecl(this.context, expr,
                                    factory.Literal(TypeTag.BOT, null));
        
        JCVariableDecl catchNPEVarDef 
                            = factory.VarDef(
                                    factory.Modifiers(0l), 
                                    this.context.getSymbolsTable().fromString("ex"), 
                                    buildClassExpression(NullPointerException.class.getName(), factory, this.context.getSymbolsTable()), 
                                null);

        JCIdent ident 
                = factory.Ident(varLclMthdCallDef.getName());

        JCExpressionStatement varInitFieldStsIdentAssign
                    = factory.Exec(factory.Assign(varInitFieldStsIdent, 
                        factory.Conditional(
                            factory.Parens(createIsNullBinaryCondition(factory, ident)), 
                                factory.Literal(Boolean.FALSE), 
                                    factory.Literal(Boolean.TRUE))));

        com.sun.tools.javac.util.List<JCStatement> tryBlockList
                = com.sun.tools.javac.util.List.of(factory.Exec(factory.Assign(ident, expr)), varInitFieldStsIdentAssign);

        // create try catch block for NPE
        JCTry tryStatement 
                = factory.at(selected.pos).Try(
                            factory.Block(0l, tryBlockList), 
                            com.sun.tools.javac.util.List.of(
                                    factory.Catch(
                                            catchNPEVarDef, 
                                            catchBlock == null 
									            ? factory.Block(0l, 
                                                    com.sun.tools.javac.util.List.of(
                                                        factory.Exec(factory.Assign(factory.Ident(varLclMthdCallDef.getName()), factory.Literal(TypeTag.BOT, null))))) 
                                                : catchBlock)), 
                            null); 
                            
        // The declaration goes before the try so the variable stays in scope for the statements
        // and the call that follow; declared inside the try block it would not be visible there.
        initStats.add(varLclMthdCallDef);
        initStats.add(tryStatement);
        
        selected = replaceMethodCallByVariable(this.context.getSymbolsTable(), factory, selected, varLclMthdCallDef.getName().toString());
        return selected;
    }

    /**
     * First match by name among the body's top-level statements; null when there is none.
     */
    private static JCVariableDecl resolveVariableDecl(JCIdent expr, 
						BlockTree body) {
        return (JCVariableDecl) body.getStatements().stream().filter(
                    stat -> (stat instanceof JCVariableDecl) && ((JCVariableDecl)stat).getName().equals(expr.getName()))
                .findFirst().orElse(null);
	}

    /**
     * Turns the simple type name in a local variable's declaration into a binary class name. It
     * uses the qualifier of the matching single-type import, else the file's package, and a member
     * class of the file's first type overrides both. With import p.q.Address; a variable of type
     * Address gives p.q.Address. The caller must pass a variable that resolveVariableDecl finds,
     * with a simple type name, since the JCIdent cast and type.getName() rely on both.
     */
    private String resolveType(JCIdent expr, BlockTree body) {
        JCIdent type = 
                    Optional.ofNullable(resolveVariableDecl(expr, body))
                    .map(varDecl -> (JCIdent) varDecl.getType())
                    .orElse(null);

        CompilationUnitTree compilationUnit = this.context.getCompilationUnit();

        JCFieldAccess importFnd = (JCFieldAccess) 
                    compilationUnit.getImports().stream()
                        .filter(imp -> ((JCFieldAccess)imp.getQualifiedIdentifier()).name.equals(type.getName()))
                            .findFirst().map(imp -> imp.getQualifiedIdentifier()).orElse(null);

        String typeStr = type.getName().toString();

        // A wildcard import never matches, so an unmatched type is assumed to live in this file's
        // package, and keeps its simple name in the default package.
        if(importFnd != null) {
            typeStr = importFnd.selected.toString()+"."+typeStr;
        }
        else if (compilationUnit.getPackageName() != null) {
             typeStr =  compilationUnit.getPackageName().toString()+"."+typeStr;
        }

        // Computed after the import and package lookups, but its result takes precedence over
        // them.
        String resolveInnerType = resolveInnerType(compilationUnit, type, body);

        if(resolveInnerType != null) {
            return resolveInnerType;
        }

		return typeStr;
	}
	
    /**
     * Builds package.Outer$Name, using the $ separator of binary class names, when the file's
     * first type declares a direct member class with that name; otherwise returns null. With
     * package p and class Outer { class Item {} }, Item gives p.Outer$Item; classes nested deeper
     * or inside other top-level types are not found.
     */
    private String resolveInnerType(CompilationUnitTree compilationUnit, JCIdent expr, BlockTree body) {

        StringBuilder innerClassNameBuilder = new StringBuilder(compilationUnit.getPackageName() == null
                ? "" : compilationUnit.getPackageName().toString() + ".");

        JCClassDecl mainClass = (JCClassDecl) compilationUnit.getTypeDecls().get(0);

        innerClassNameBuilder.append(mainClass.getSimpleName().toString());
        
        String innerClassDeclFnd 
                    = mainClass.defs.stream()
                                .filter(def -> (def instanceof JCClassDecl) 
                                    && ((JCClassDecl)def).name.equals(expr.getName()))
                                .findFirst().map(def -> ((JCClassDecl)def).name.toString()).orElse(null);

        if(innerClassDeclFnd != null) {
            innerClassNameBuilder.append("$").append(innerClassDeclFnd);
            return innerClassNameBuilder.toString();
        }  

        return null;
    }

    /**
     * Wraps the call statement as if (conditions over the argument chain) { boolean
     * initFieldSts<n> = true; init statements; if (initFieldSts<n> == true) { statement } }, with
     * init statements only in mapping mode. The original statement node itself moves into the
     * inner block, so a receiver rewrite made by createInitStatments shows in it. Returns null
     * when the argument splits into no links.
     */
    private JCIf createIfStatementFor(String methodInstrumentType, BlockTree body, 
                        JCExpressionStatement expressionStatement, JCExpression argsExpr) {

					
        List<JCExpression> objects = new ArrayList<>();
        splitChainedPropertyAccessExpr(objects, argsExpr);

        TreeMaker factory = this.context.getTreeMaker();
        Names symbolsTable = this.context.getSymbolsTable();

        if (!objects.isEmpty()) {
			Collections.reverse(objects);
            
            String varInitFieldSts = "initFieldSts" + System.nanoTime();

            // The flag starts true; only the generated catch block and the post-call assignment
            // from buildTryCatchNPEForLocalMethodCall can set it false.
            JCVariableDecl varDef = factory.at(argsExpr.pos).VarDef(
										factory.Modifiers(0l), 
										symbolsTable.fromString(varInitFieldSts), 
										factory.TypeIdent(TypeTag.BOOLEAN),
										factory.Literal(Boolean.TRUE));

            List<JCStatement> ifBlockStats = new ArrayList<>();
            ifBlockStats.add(varDef);

            // Compared ignoring case; any other value only guards the call without preparing its
            // receiver.
            if(MOPConstants.METHOD_INSTRUMENT_TYPE_MAPPING.equalsIgnoreCase(methodInstrumentType)) {
                List<JCStatement> initStats = createInitStatments(body, expressionStatement, varDef);
                // null when the object is created in place and needs no initialization
                if (initStats != null) {
                    ifBlockStats.addAll(initStats);
                }
            }

            ifBlockStats.add(factory.at(argsExpr.pos).If(
                factory.Parens(factory.Binary(JCTree.Tag.EQ, factory.Ident(symbolsTable.fromString(varInitFieldSts)), 
                                    factory.Literal(Boolean.TRUE))), 
                    factory.Block(0l, com.sun.tools.javac.util.List.of(expressionStatement)), 
                null));
            
            return factory.at(argsExpr.pos)
                .If(factory.Parens(createBinaryConditons(factory, objects)), 
                    factory.Block(0l, com.sun.tools.javac.util.List.from(ifBlockStats)), null);
        }
        
        return null;
    }
	
    /**
     * Returns the source text of the first argument's value as the tree prints it, or
     * METHOD_INSTRUMENT_TYPE_NULL_FREE when the annotation has no arguments.
     */
    private String getMethodInstrumentType(AnnotationTree methodInstrumentAnnotation) {
		String instrumentType = MOPConstants.METHOD_INSTRUMENT_TYPE_NULL_FREE;
		if (!methodInstrumentAnnotation.getArguments().isEmpty()) {
			// Only the first argument is read, written as name = value or in the positional form.
			JCExpression argument = (JCExpression) methodInstrumentAnnotation.getArguments().get(0);
			instrumentType = (argument instanceof JCAssign ? ((JCAssign) argument).rhs : argument).toString();
		}
		return instrumentType;
	}
}
