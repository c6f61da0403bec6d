package com.github.melrono.mop;

import java.io.StringWriter;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import javax.tools.JavaCompiler;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

/**
 * Test helper: compiles sources through javac in process with -Xplugin:MOP, the plugin found on
 * the class path, and creates an instance of the class named, a Function from a case name to its
 * result.
 */
final class MopCompiler {

    /** What javac printed for the last compilation. */
    static String javacOutput;

    private MopCompiler() {

    }

    @SuppressWarnings("unchecked")
    static Function<String, Object> compile(String className, String... sources) throws Exception {
        List<SimpleJavaFileObject> units = new ArrayList<>();
        for (String source : sources) {
            // javac needs a public top-level type in a file of its name, e.g. public class Box
            // gives Box.java.
            String name = source.replaceAll("(?s).*?public (class|enum|interface) (\\w+).*", "$2");
            units.add(new SimpleJavaFileObject(Path.of(name + ".java").toUri(), SimpleJavaFileObject.Kind.SOURCE) {
                @Override
                public CharSequence getCharContent(boolean ignoreEncodingErrors) {
                    return source;
                }
            });
        }
        // A fresh directory per compilation keeps class files of other tests out of the loader.
        Path out = Files.createTempDirectory("mop");
        StringWriter output = new StringWriter();
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // The test class path lets javac find the plugin and the annotation types.
        boolean compiled = javac.getTask(output, null, null,
                List.of("-Xplugin:MOP", "-classpath", System.getProperty("java.class.path"), "-d", out.toString()),
                null, units).call();
        // Static and overwritten on every call, so it holds only the latest compilation.
        javacOutput = output.toString();
        if (!compiled) {
            throw new AssertionError(javacOutput);
        }
        // The test loader as parent makes Function and ReflUtil the same classes the test sees.
        URLClassLoader loader = new URLClassLoader(new java.net.URL[] {out.toUri().toURL()},
                MopCompiler.class.getClassLoader());
        // The class needs a no-argument constructor; a class not implementing Function throws
        // ClassCastException here.
        return (Function<String, Object>) loader.loadClass(className).getDeclaredConstructor().newInstance();
    }
}
