/*
 * Attaches a global-position callback to a modifier chain. Both arguments are checked for null,
 * the callback is wrapped in a w02 together with inspector info, and the result is chained onto
 * the receiver through z.
 */
package unnamed;

public final class GlobalPositionModifiers {
    public static final fs1 onGloballyPositioned(fs1 $this$onGloballyPositioned, Function1<? super ph1, Unit> onGloballyPositioned) {
        Intrinsics.checkNotNullParameter($this$onGloballyPositioned, "<this>");
        Intrinsics.checkNotNullParameter(onGloballyPositioned, "onGloballyPositioned");
        // Fills the inspector info with the modifier's name and stores the callback under that
        // same name.
        final class InspectorInfo extends Lambda implements Function1 {
            public final void invoke(j71 inspectorInfo) {
                Intrinsics.checkNotNullParameter(inspectorInfo, "$this$null");
                inspectorInfo.b("onGloballyPositioned");
                inspectorInfo.a().c("onGloballyPositioned", onGloballyPositioned);
            }

            public InspectorInfo() {
                super(1);
            }

            @Override
            public Object invoke(Object object) {
                invoke((j71) object);
                return Unit.INSTANCE;
            }
        }
        // The inspector lambda is built only when g71.c() returns true; otherwise the value from
        // g71.a() is passed instead.
        return $this$onGloballyPositioned.z(new w02(onGloballyPositioned, g71.c() ? new InspectorInfo() : g71.a()));
    }
}
