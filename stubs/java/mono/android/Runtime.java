/*
 * Stand-in for Xamarin's Mono runtime (not part of this project). The real runtime binds each native
 * method of a Java peer to the managed handler named in its method table; this one keeps, per Java
 * class, the managed type name and the table parsed into its entries. It binds nothing: under the
 * Android host the native methods stay Java's.
 */
package mono.android;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Runtime {

    /** One line of a method table: "name:signature:handler[:invoker type]". */
    public static class Method {
        public final String name;
        public final String signature;
        public final String handler;

        Method(String name, String signature, String handler) {
            this.name = name;
            this.signature = signature;
            this.handler = handler;
        }
    }

    public static class Registration {
        public final String managedType;
        public final List<Method> methods = new ArrayList<Method>();

        Registration(String managedType) {
            this.managedType = managedType;
        }
    }

    public static final Map<Class<?>, Registration> registrations = new LinkedHashMap<Class<?>, Registration>();

    public static synchronized void register(String managedType, Class<?> javaClass, String methods) {
        Registration registration = new Registration(managedType);
        for (String line : methods.split("\n")) {
            if (!line.isEmpty()) {
                String[] parts = line.split(":", 4);
                registration.methods.add(new Method(parts[0], parts[1], parts[2]));
            }
        }
        registrations.put(javaClass, registration);
    }
}
