/*
 * Checks initField against a field declared in a superclass, and against a missing getter.
 */
package com.github.melrono.mop.appliance.util;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class ReflUtilTest {

    public static class Base {
        private Base link;

        public Base getLink() {
            return link;
        }
    }

    public static class Derived extends Base {
    }

    @Test
    void fillsAFieldOfTheSuperclassAndThrowsUncheckedForAMissingGetter() {
        Derived owner = new Derived();
        // Derived declares no link, so the field lookup climbs to Base; Base is static, so its
        // no-argument constructor is used.
        ReflUtil.initField(this, owner, "getLink");
        assertNotNull(owner.getLink());
        assertThrows(IllegalStateException.class, () -> ReflUtil.initField(this, owner, "getNothing"));
    }
}
