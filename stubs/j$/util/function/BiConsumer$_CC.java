// Stand-in for the desugaring library's helper j$.util.function.BiConsumer$_CC (not served under
// this name): the default method BiConsumer.andThen as a static call.
package j$.util.function;

import java.util.Objects;
import java.util.function.BiConsumer;

public final class BiConsumer$_CC {
    private BiConsumer$_CC() {}

    public static <T, U> BiConsumer<T, U> $default$andThen(BiConsumer<T, U> first, BiConsumer<? super T, ? super U> then) {
        Objects.requireNonNull(then);
        return (left, right) -> {
            first.accept(left, right);
            then.accept(left, right);
        };
    }
}
