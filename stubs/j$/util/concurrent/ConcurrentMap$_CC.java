// Stand-in for the desugaring library's helper j$.util.concurrent.ConcurrentMap$_CC (not served
// under this name): the default methods of java.util.concurrent.ConcurrentMap as static calls.
package j$.util.concurrent;

import java.util.Objects;
import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;

public final class ConcurrentMap$_CC {
    private ConcurrentMap$_CC() {}

    // A concurrent map holds no null values, so null means absent.
    public static <K, V> V $default$getOrDefault(ConcurrentMap<K, V> map, Object key, V defaultValue) {
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }

    // Retries with the map's atomic operations until no other writer got in between.
    public static <K, V> V $default$merge(ConcurrentMap<K, V> map, K key, V value, BiFunction<? super V, ? super V, ? extends V> remapping) {
        Objects.requireNonNull(remapping);
        Objects.requireNonNull(value);
        while (true) {
            V old = map.get(key);
            if (old == null) {
                if (map.putIfAbsent(key, value) == null) return value;
                continue;
            }
            V next = remapping.apply(old, value);
            if (next == null ? map.remove(key, old) : map.replace(key, old, next)) return next;
        }
    }
}
