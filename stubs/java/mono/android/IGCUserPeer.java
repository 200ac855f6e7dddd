/*
 * Stand-in for Xamarin's Mono runtime (not part of this project): the interface that a Java peer of
 * a managed object implements, so the runtime can keep Java objects alive for it.
 */
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
