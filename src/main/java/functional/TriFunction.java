/*
 * Kotlin function type taking three untyped arguments and returning an untyped result.
 */
package functional;

import kotlin.jvm.internal.FunctionBase;

public interface TriFunction extends FunctionBase {
    Object invoke(Object a, Object b, Object c);
}
