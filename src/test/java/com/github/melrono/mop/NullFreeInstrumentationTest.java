/*
 * Checks the NULL_FREE rewrite: a demo class is compiled once with the plugin, and each test reads
 * a case string from it in which a Dto prints city/name and a field never set stays unset. apply
 * resets calls before every case, so the number appended shows how often load() and name() ran.
 */
package com.github.melrono.mop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.Function;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class NullFreeInstrumentationTest {

    private static Function<String, Object> demo;

    @BeforeAll
    static void compile() throws Exception {
        demo = MopCompiler.compile("demo.NullFree", """
                package demo;

                import com.github.melrono.mop.appliance.annotations.MethodInstrument;

                public class NullFree implements java.util.function.Function<String, Object> {
                    public static class Address { String city; public String getCity() { return city; } }
                    public static class Person { Address address; public Address getAddress() { return address; } }
                    public static class Dto {
                        String city = "unset", name = "unset";
                        public void setCity(String city) { this.city = city; }
                        public void setName(String name) { this.name = name; }
                        public void setBoth(String city, String name) { this.city = city; this.name = name; }
                        public String toString() { return city + "/" + name; }
                    }

                    Person loaded;
                    String named;
                    int calls;

                    Person load() { calls++; return loaded; }
                    String name() { calls++; return named; }

                    @MethodInstrument
                    public Dto copy(Person p) {
                        Dto dto = new Dto();
                        dto.setCity(p.getAddress().getCity());
                        return dto;
                    }

                    @MethodInstrument
                    public Dto copyLoaded() {
                        Dto dto = new Dto();
                        dto.setCity(load().getAddress().getCity());
                        dto.setName(name());
                        return dto;
                    }

                    @MethodInstrument
                    public String city(Person p) {
                        return p.getAddress().getCity();
                    }

                    @MethodInstrument
                    public Dto literal() {
                        Dto dto = new Dto();
                        dto.setName("x");
                        return dto;
                    }

                    @MethodInstrument
                    public Dto twoArgs(Person p) {
                        Dto dto = new Dto();
                        dto.setBoth(p.getAddress().getCity(), "y");
                        return dto;
                    }

                    static Person person(String city, boolean withAddress) {
                        Person p = new Person();
                        p.address = withAddress ? new Address() : null;
                        if (withAddress) p.address.city = city;
                        return p;
                    }

                    public Object apply(String c) {
                        Person full = person("X", true);
                        calls = 0;
                        switch (c) {
                            case "copy": return copy(full) + " " + copy(null) + " " + copy(person("X", false))
                                    + " " + copy(person(null, true));
                            case "loaded": loaded = full; named = "n"; return copyLoaded() + " " + calls;
                            case "loadedNull": loaded = person("X", false); named = null; return copyLoaded() + " " + calls;
                            case "return": return city(full) + " " + city(null) + " " + city(person("X", false));
                            case "literal": return literal();
                            default: return twoArgs(null);
                        }
                    }
                }
                """);
    }

    @Test
    void setterRunsOnlyWhenEveryLinkIsThere() {
        // In order: the full person copies X, while a null person, a person without an address and
        // an address with a null city all leave setCity unrun, so even a null final value is not
        // set.
        assertEquals("X/unset unset/unset unset/unset unset/unset", demo.apply("copy"));
    }

    @Test
    void localCallIsEvaluatedOnceIntoATemporary() {
        // load() and name() each run once, giving 2 calls, so the receiver chain is read through a
        // temporary rather than evaluated again for the check.
        assertEquals("X/n 2", demo.apply("loaded"));
        // With no address and a null name, neither setter runs, yet the count is still 2: each
        // call happens once even when its result stops the chain.
        assertEquals("unset/unset 2", demo.apply("loadedNull"));
    }

    @Test
    void returnGivesNullOnANullLink() {
        // A present city comes back as X, and both a null person and a missing address give null
        // instead of throwing.
        assertEquals("X null null", demo.apply("return"));
    }

    @Test
    void setterWithoutACallOrWithTwoArgumentsIsLeftAsWritten() {
        // A setter whose argument is a literal runs as written, setting only name.
        assertEquals("unset/x", demo.apply("literal").toString());
        // setBoth takes two arguments, so it is not guarded, and the null person throws.
        assertThrows(NullPointerException.class, () -> demo.apply("twoArgs"));
    }
}
