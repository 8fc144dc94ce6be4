/*
 * Holds one KSerializer in a final field that is set only by the constructor.
 */
package kotlinx.serialization.internal;

import kotlin.jvm.JvmField;

import kotlinx.serialization.KSerializer;

final class m_2 {

    @JvmField
    public final KSerializer<?> serializer;

    public m_2(KSerializer<?> serializer) {
        this.serializer = serializer;
    }
}
