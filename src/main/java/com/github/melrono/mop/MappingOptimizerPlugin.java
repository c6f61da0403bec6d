/*
 * Hooks into javac as a compiler plugin and, at the start of each ENTER event, scans the
 * compilation unit to rewrite annotated methods. init takes the compiler Context from the task and
 * registers the plugin as its own task listener. started then fetches the tree factory, name
 * table, element utilities and log from that context and bundles them with the unit. It hands them
 * to a processor that applies MethodInstrumentation to each method it visits.
 */
package com.github.melrono.mop;

import com.github.melrono.mop.instrumentation.InstrumentationContext;
import com.github.melrono.mop.instrumentation.InstrumentationProcessor;
import com.github.melrono.mop.instrumentation.MethodInstrumentation;
import com.github.melrono.mop.util.MOPConstants;
import com.sun.source.tree.CompilationUnitTree;
import com.sun.source.util.JavacTask;
import com.sun.source.util.Plugin;
import com.sun.source.util.TaskEvent;
import com.sun.source.util.TaskListener;
import com.sun.tools.javac.api.BasicJavacTask;
import com.sun.tools.javac.model.JavacElements;
import com.sun.tools.javac.tree.TreeMaker;
import com.sun.tools.javac.util.Context;
import com.sun.tools.javac.util.Log;
import com.sun.tools.javac.util.Names;

/**
 * Acts as both the plugin and the listener it registers, so the Context stored by init is the one
 * started reads later.
 */
public class MappingOptimizerPlugin implements Plugin, TaskListener {

    /**
     * Set once in init and shared by every later event; the other fields are re-fetched from it on
     * each ENTER event.
     */
    private Context context;
    private TreeMaker treeMaker;
    private Names symbolsTable;
	private JavacElements javacElems;
	private Log javacLogger;

	@Override
	public String getName() {
		return MOPConstants.MOP_PLUGIN_NAME;
	}          

	@Override
	public void init(JavacTask task, String... options) {
		// The cast assumes javac's own BasicJavacTask, which is the way this code reaches the
		// Context holding the compiler's per-compilation singletons.
		this.context = ((BasicJavacTask) task).getContext();
		task.addTaskListener(this);
	}
 
	@Override
	public void finished(TaskEvent event) { }

	@Override
	public void started(TaskEvent event) {

		// Only the start of ENTER is handled, when trees are parsed but not yet attributed, so
		// rewritten code is type-checked like handwritten source.
		if (event.getKind() == TaskEvent.Kind.ENTER && !isContextClosed()) {

            CompilationUnitTree compilationUnit = event.getCompilationUnit();
            // An event without a compilation unit has nothing to scan.
            if(compilationUnit == null) {
                return;
            }
    
            this.treeMaker = TreeMaker.instance(context);
			this.symbolsTable = Names.instance(this.context);
			this.javacElems = JavacElements.instance(this.context);
            this.javacLogger = Log.instance(this.context);
            InstrumentationContext instruContext = new InstrumentationContext(compilationUnit, 
                    this.context, this.treeMaker, this.symbolsTable, this.javacElems, this.javacLogger);
            InstrumentationProcessor mopInstrumentationProcessor 
                     = new InstrumentationProcessor(instruContext, new MethodInstrumentation());
            mopInstrumentationProcessor.scan(compilationUnit, null);
		}
	}

    /**
     * Any exception from Log.instance is read as a context that can no longer be used, and started
     * then skips the event.
     */
    private boolean isContextClosed() {
        try {
			Log.instance(this.context);
			return false;
		} catch (Exception e) {
			return true;
		}
    }
}
