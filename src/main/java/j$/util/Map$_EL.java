/*
 * Routes getOrDefault, merge and putIfAbsent on a java.util.Map to one implementation, tried in
 * order: the object's own method when it implements this package's Map interface, then the
 * ConcurrentMap helpers for concurrent maps, then the generic helpers in Map$_CC.
 */
package j$.util;

import j$.util.concurrent.ConcurrentMap$_CC;

import java.util.concurrent.ConcurrentMap;
import java.util.function.BiFunction;

public final class Map$_EL {
    public static Object getOrDefault(java.util.Map map, Object key, Object defaultValue) {
        // Map here resolves to this package's interface, not java.util.Map, so only objects
        // written against it take this branch.
        if (map instanceof Map) {
            return ((Map) map).getOrDefault(key, defaultValue);
        }
        if (map instanceof ConcurrentMap) {
            return ConcurrentMap$_CC.$default$getOrDefault((ConcurrentMap) map, key, defaultValue);
        }
        return Map$_CC.$default$getOrDefault(map, key, defaultValue);
    }

    public static Object merge(java.util.Map map, Object key, Object value, BiFunction biFunction) {
        if (map instanceof Map) {
            return ((Map) map).merge(key, value, biFunction);
        }
        if (map instanceof ConcurrentMap) {
            return ConcurrentMap$_CC.$default$merge((ConcurrentMap) map, key, value, biFunction);
        }
        return Map$_CC.$default$merge(map, key, value, biFunction);
    }

    public static Object putIfAbsent(java.util.Map map, Object key, Object value) {
        if (map instanceof Map) {
            return ((Map) map).putIfAbsent(key, value);
        }
        return Map$_CC.$default$putIfAbsent(map, key, value);
    }
}
