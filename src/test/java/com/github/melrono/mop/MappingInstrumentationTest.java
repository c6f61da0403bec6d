/*
 * Checks the MAPPING rewrite: the demo class is compiled with the plugin once, and each test asks
 * the shared instance for a named case. The string or count that comes back packs several checks
 * together, such as a created object's nested name or whether a kept instance is the same one.
 */
package com.github.melrono.mop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.function.Function;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MappingInstrumentationTest {

    /**
     * Holds the one compiled instance, so field state carries over between cases and tests.
     */
    private static Function<String, Object> demo;

    @BeforeAll
    static void compile() throws Exception {
        // Bean shares Mapping's source, Box sits in another package with private fields, and
        // Holder and Inner are non-static inner classes; apply builds a source named " n " with a
        // child named c, and a second source without a child.
        demo = MopCompiler.compile("demo.Mapping", """
                package demo;

                import com.github.melrono.mop.appliance.annotations.MethodInstrument;
                import com.github.melrono.mop.appliance.annotations.MethodInstrumentType;
                import demo.other.Box;

                public class Mapping implements java.util.function.Function<String, Object> {
                    public class Inner {
                        Bean child;
                        public Bean getChild() { return child; }
                        Mapping outer() { return Mapping.this; }
                    }
                    public class Holder { Inner inner; public Inner getInner() { return inner; } }

                    Bean made, held;
                    int calls;

                    Bean make() { return made; }
                    Bean holder() { calls++; return held; }

                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public Bean fromInit(Bean src) {
                        Bean out = make();
                        out.getChild().getChild().setName(src.getChild().getName());
                        return out;
                    }

                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public String declaredNull(Bean src) {
                        Bean bean = null;
                        bean.getChild().setName(src.getName().trim());
                        Box box = null;
                        box.getBox().setName(src.getName().trim());
                        Holder holder = null;
                        holder.getInner().getChild().setName(src.getName().trim());
                        return bean.child.name + box.getBox().getName() + holder.inner.child.name
                                + (holder.inner.outer() == this);
                    }

                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public Bean direct(Bean src) {
                        Bean bean = new Bean();
                        bean.setName(src.getChild().getName());
                        return bean;
                    }

                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public void toParam(Bean src, Bean out) {
                        out.getChild().setName(src.getName().trim());
                    }

                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public void local(Bean src) {
                        holder().getChild().setName(src.getName().trim());
                    }

                    public Object apply(String c) {
                        Bean src = new Bean(), srcNoChild = new Bean();
                        src.name = " n ";
                        src.child = new Bean();
                        src.child.name = "c";
                        switch (c) {
                            case "created": made = null; return fromInit(src).child.child.name;
                            case "kept": made = new Bean(); return (fromInit(src) == made) + made.child.child.name;
                            case "skipped": made = new Bean(); fromInit(srcNoChild); return made.child;
                            case "declaredNull": return declaredNull(src);
                            case "direct": return direct(src).name + direct(srcNoChild).name;
                            case "param": Bean out = new Bean(); toParam(src, out); return out.child.name;
                            case "localNull": held = null; calls = 0; local(src); return calls;
                            default: held = new Bean(); local(src); return calls + held.child.name;
                        }
                    }
                }

                class Bean {
                    Bean child;
                    String name;
                    public Bean getChild() { return child; }
                    public String getName() { return name; }
                    public void setName(String name) { this.name = name; }
                }
                """, """
                package demo.other;

                public class Box {
                    private Box box;
                    private String name;
                    public Box getBox() { return box; }
                    public String getName() { return name; }
                    public void setName(String name) { this.name = name; }
                }
                """);
    }

    @Test
    void receiverFromItsInitializerIsCreatedOrKeptAndFilled() {
        // made is null, so the receiver from make() is created along with two child levels, and
        // the innermost gets c.
        assertEquals("c", demo.apply("created"));
        // An existing made is kept and returned (true), with its chain filled, giving truec.
        assertEquals("truec", demo.apply("kept"));
        // A null link on the source side skips the whole setter, so made.child is not created and
        // stays null.
        assertEquals(null, demo.apply("skipped"));
    }

    @Test
    void receiverDeclaredNullIsCreatedByItsResolvedType() {
        // Each null local is created from its declared type: Box from the imported package, and
        // Holder with an Inner whose outer() is this instance; that gives n three times plus true.
        assertEquals("nnntrue", demo.apply("declaredNull"));
    }

    @Test
    void directSetterOnAVariableCreatedWithNew() {
        // The new Bean gets c; for the child-less source the setter is skipped, and its null name
        // prints as null.
        assertEquals("cnull", demo.apply("direct"));
    }

    @Test
    void parameterReceiverIsKeptAndItsChildFilled() {
        // The passed-in out is kept; only its null child is created and given the trimmed name n.
        assertEquals("n", demo.apply("param"));
    }

    @Test
    void localCallReceiverIsEvaluatedOnceAndItsChildFilled() {
        // Must run before localNull because the default case does not reset calls: holder() runs
        // once, giving 1, and its child gets n.
        assertEquals("1n", demo.apply("local"));
        // The count shows holder() is called only once, even when it returns null.
        assertEquals(1, demo.apply("localNull"));
    }

    @Test
    void receiverIsCreatedInTheDefaultPackage() throws Exception {
        // Default-package class whose apply is itself the MAPPING method: the null StringBuilder
        // is created before append, so " x " gives x.
        assertEquals("x", MopCompiler.compile("Plain", """
                import com.github.melrono.mop.appliance.annotations.MethodInstrument;
                import com.github.melrono.mop.appliance.annotations.MethodInstrumentType;

                public class Plain implements java.util.function.Function<String, Object> {
                    @MethodInstrument(type = MethodInstrumentType.MAPPING)
                    public Object apply(String s) {
                        StringBuilder b = null;
                        b.append(s.trim());
                        return b.toString();
                    }
                }
                """).apply(" x "));
    }
}
