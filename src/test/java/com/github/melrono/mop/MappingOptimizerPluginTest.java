/*
 * Checks how the plugin treats annotated and unannotated methods, and that a misused annotation
 * ends in an ordinary javac error.
 */
package com.github.melrono.mop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.function.Function;
import org.junit.jupiter.api.Test;

class MappingOptimizerPluginTest {

    @Test
    void guardsAnnotatedMethodsAndLeavesOthersAsWritten() throws Exception {
        Function<String, Object> demo = MopCompiler.compile("demo.Plain", """
                package demo;

                import com.github.melrono.mop.appliance.annotations.MethodInstrument;

                public class Plain implements java.util.function.Function<String, Object> {
                    StringBuilder target = new StringBuilder();

                    @MethodInstrument
                    String guarded(Object source) {
                        target.append(source.toString().trim());
                        return target.toString();
                    }

                    String unguarded(Object source) {
                        target.append(source.toString().trim());
                        return target.toString();
                    }

                    public Object apply(String c) {
                        return c.equals("guarded") ? guarded(null) : c.equals("full") ? guarded(" x ") : unguarded(null);
                    }
                }
                """);
        // The plugin logs the annotated method by name; the unannotated one must not appear
        // anywhere in javac's output.
        assertTrue(MopCompiler.javacOutput.contains("MOP instrumenting method :: guarded"), MopCompiler.javacOutput);
        assertFalse(MopCompiler.javacOutput.contains("unguarded"), MopCompiler.javacOutput);
        // Order matters because both calls append to the same target: guarded(null) skips the
        // append and returns the empty text, and only then does the full call append x.
        assertEquals("", demo.apply("guarded"));
        assertEquals("x", demo.apply("full"));
        // Without the annotation, source.toString() on null throws as written.
        assertThrows(NullPointerException.class, () -> demo.apply("unguarded"));
    }

    @Test
    void positionalAnnotationArgumentGetsJavacsErrorAndNoCrash() {
        // MethodInstrument has no value() element, so the positional argument fails compilation,
        // and MopCompiler turns javac's output into the AssertionError.
        AssertionError error = assertThrows(AssertionError.class, () -> MopCompiler.compile("demo.Positional", """
                package demo;

                import com.github.melrono.mop.appliance.annotations.MethodInstrument;
                import com.github.melrono.mop.appliance.annotations.MethodInstrumentType;

                public class Positional {
                    @MethodInstrument(MethodInstrumentType.MAPPING)
                    String trimmed(String s) {
                        return s.trim();
                    }
                }
                """));
        // The message must be javac's own complaint about the missing element.
        assertTrue(error.getMessage().contains("method value()"), error.getMessage());
    }
}
