// Stand-in for the monitoring server's adapter SDK class of this name; the server supplies the real one.
package com.vmware.reprlib;

import java.util.Collection;

public final class Repr {
    private Repr() {
    }

    public static String repr(Object value) {
        return value instanceof String ? "'" + value + "'" : String.valueOf(value);
    }

    public static String repr(Collection<?> values, String noun) {
        return values.size() + " " + noun + (values.size() == 1 ? "" : "s");
    }
}
