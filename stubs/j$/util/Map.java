// Stand-in for the desugaring library's j$.util.Map (not served under this name): the map type whose
// implementations bring their own getOrDefault, merge and putIfAbsent.
package j$.util;

public interface Map<K, V> extends java.util.Map<K, V> {
}
