/*
 * Stand-in for Xamarin's Mono runtime (not part of this project). The real TypeManager creates the
 * managed peer of a Java object; this one records each peer it is asked for: the managed type name
 * and the Java instance.
 */
package mono.android;

import java.util.ArrayList;
import java.util.List;

public class TypeManager {

    public static class Peer {
        public final String managedType;
        public final Object instance;

        Peer(String managedType, Object instance) {
            this.managedType = managedType;
            this.instance = instance;
        }
    }

    public static final List<Peer> peers = new ArrayList<Peer>();

    public static synchronized void Activate(String typeName, String signature, Object instance, Object[] parameterList) {
        peers.add(new Peer(typeName, instance));
    }
}
