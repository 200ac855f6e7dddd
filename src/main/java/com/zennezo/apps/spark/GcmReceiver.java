/*
 * A broadcast receiver that extends SumoReceiver and passes every onReceive call to a managed peer
 * type through the mono.android runtime. The static block registers the native method binding with
 * the runtime. The constructor then activates the matching managed peer. refList holds references
 * added through monodroidAddReference until monodroidClearReferences empties it.
 */
package com.zennezo.apps.spark;

public class GcmReceiver extends com.miroro.platform.mobile.push.sumosdk.notification.SumoReceiver implements
		mono.android.IGCUserPeer
{
	/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Spark.Droid.SumoRecievers.GcmReceiver, KayProtect.Droid", GcmReceiver.class, __md_methods);
	}
	
	
	public GcmReceiver ()
	{
		super ();
		// Subclasses skip this so that only the most derived type activates its managed peer.
		if (getClass () == GcmReceiver.class)
			mono.android.TypeManager.Activate ("Spark.Droid.SumoRecievers.GcmReceiver, KayProtect.Droid", "", this, new java.lang.Object[] {  });
	}
	
	
	public void onReceive (android.content.Context p0, android.content.Intent p1)
	{
		// This forwards straight to the native peer, so the SumoReceiver onReceive logic never
		// runs from here.
		n_onReceive (p0, p1);
	}
	
	private native void n_onReceive (android.content.Context p0, android.content.Intent p1);
	
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}
	
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
