// Stand-in for the desugaring library's helper j$.util.Map$_CC (not served under this name): the
// default methods of java.util.Map as static calls on any map.
package j$.util;

import java.util.Objects;
import java.util.function.BiFunction;

public final class Map$_CC {
    private Map$_CC() {}

    public static <K, V> V $default$getOrDefault(java.util.Map<K, V> map, Object key, V defaultValue) {
        V value = map.get(key);
        return value != null || map.containsKey(key) ? value : defaultValue;
    }

    public static <K, V> V $default$merge(java.util.Map<K, V> map, K key, V value, BiFunction<? super V, ? super V, ? extends V> remapping) {
        Objects.requireNonNull(remapping);
        Objects.requireNonNull(value);
        V old = map.get(key);
        V next = old == null ? value : remapping.apply(old, value);
        if (next == null) map.remove(key);
        else map.put(key, next);
        return next;
    }

    public static <K, V> V $default$putIfAbsent(java.util.Map<K, V> map, K key, V value) {
        V current = map.get(key);
        return current == null ? map.put(key, value) : current;
    }
}
