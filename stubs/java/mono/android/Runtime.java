/*
 * Stand-in for Xamarin's Mono runtime (not part of this project). The real runtime binds each native
 * method of a Java peer to the managed handler named in its method table; this one keeps, per Java
 * class, the managed type name. It binds nothing: under the Android host the native methods stay
 * Java's.
 */
package mono.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class Runtime {

    public static final Map<Class<?>, String> registrations = new LinkedHashMap<Class<?>, String>();

    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        registrations.put(javaClass, managedType);
    }
}
