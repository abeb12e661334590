package app.provider;

import app.core.ValueProvider;

import java.util.Collections;

public final class EmptySetProvider implements ValueProvider {
    @Override
    public final Object get() {
        // Returns the shared immutable empty set; callers must never add elements.
        return Collections.EMPTY_SET;
    }
}
