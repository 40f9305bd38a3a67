/* Stand-in for androidx's ArrayMap, the map type of a push message's data. */
package p;

import java.util.HashMap;

public class a_2<K, V> extends HashMap<K, V> {
}
