/*
 * A KSerializer that also exposes serializers for its children and for its type parameters.
 * DefaultImpls supplies the default typeParametersSerializers, which ignores its argument and
 * returns G0's shared empty array.
 */
package kotlinx.serialization.internal;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.encoding.Encoder;

public interface L extends KSerializer {
    KSerializer[] childSerializers();

    @Override
    Object deserialize(Decoder decoder);

    @Override
    SerialDescriptor getDescriptor();

    @Override
    void serialize(Encoder encoder, Object value);

    KSerializer[] typeParametersSerializers();

    abstract class DefaultImpls {
        public static <T> KSerializer[] typeParametersSerializers(L l) {
            return G0.EMPTY_SERIALIZER_ARRAY;
        }
    }
}
