/*
 * A shared empty KSerializer array, reused instead of allocating new ones.
 */
package kotlinx.serialization.internal;

import kotlin.jvm.JvmField;

import kotlinx.serialization.KSerializer;

public abstract class G0 {

    @JvmField
    public static final KSerializer<?>[] EMPTY_SERIALIZER_ARRAY = new KSerializer[0];
}
