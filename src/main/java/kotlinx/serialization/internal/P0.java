/*
 * Looks up a KSerializer by KClass and reports whether one is stored.
 */
package kotlinx.serialization.internal;

import kotlin.reflect.KClass;

import kotlinx.serialization.KSerializer;

public interface P0 {
    KSerializer get(KClass<Object> kClass);

    boolean isStored(KClass<?> kClass);
}
