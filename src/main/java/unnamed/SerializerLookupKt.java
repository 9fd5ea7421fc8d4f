/*
 * Finds serializers through fallbacks. serializerWithTypeArgs tries uy2.c on the class first, then
 * asks the receiver with the type-argument serializers. serializerOrNull tries i82.b, then qc2.a.
 */
package unnamed;

import java.util.List;

final class SerializerLookupKt {

    public static final <T> KSerializer<T> serializerWithTypeArgs(xy2 $this$serializerWithTypeArgs, KClass<T> kClass, List<? extends KSerializer<Object>> typeArgumentsSerializers) {
        Intrinsics.checkNotNullParameter($this$serializerWithTypeArgs, "<this>");
        Intrinsics.checkNotNullParameter(kClass, "kClass");
        Intrinsics.checkNotNullParameter(typeArgumentsSerializers, "typeArgumentsSerializers");
        KSerializer serializer = uy2.c(kClass);
        // The type-argument serializers are used only when the class-only lookup returns null.
        return serializer == null ? $this$serializerWithTypeArgs.b(kClass, typeArgumentsSerializers) : serializer;
    }

    public static final <T> KSerializer<T> serializerOrNull(KClass<T> $this$serializerOrNull) {
        Intrinsics.checkNotNullParameter($this$serializerOrNull, "<this>");
        KSerializer kSerializer = i82.b($this$serializerOrNull);
        return kSerializer == null ? qc2.a($this$serializerOrNull) : kSerializer;
    }
}
