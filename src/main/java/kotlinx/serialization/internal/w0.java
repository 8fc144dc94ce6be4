/*
 * A single-method interface taking a KClass with a list of KTypes and returning Object.
 */
package kotlinx.serialization.internal;

import java.util.List;

import kotlin.reflect.KClass;
import kotlin.reflect.KType;

public interface w0 {
    Object get_gIAlu_s(KClass<Object> kClass, List<? extends KType> types);
}
