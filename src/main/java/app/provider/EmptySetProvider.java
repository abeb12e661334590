/*
 * Supplies the shared immutable empty set from Collections on every call.
 */
package app.provider;

import java.util.Collections;
import java.util.function.Supplier;

public final class EmptySetProvider implements Supplier {
    @Override
    public final Object get() {
        return Collections.EMPTY_SET;
    }
}
