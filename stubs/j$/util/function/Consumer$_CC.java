// Stand-in for the desugaring library's helper j$.util.function.Consumer$_CC (not served under this
// name): the default method Consumer.andThen as a static call.
package j$.util.function;

import java.util.Objects;
import java.util.function.Consumer;

public final class Consumer$_CC {
    private Consumer$_CC() {}

    public static <T> Consumer<T> $default$andThen(Consumer<T> first, Consumer<? super T> then) {
        Objects.requireNonNull(then);
        return value -> {
            first.accept(value);
            then.accept(value);
        };
    }
}
