/*
 * Java-side peer for the SDK's profile response callback, which hands either an error code with
 * its message or a SumoProfile to a managed object. The static block registers the native method
 * table with the Mono for Android runtime before any instance is built. The constructor then pairs
 * the Java object with its managed counterpart. Both callbacks only delegate to private native
 * methods, so all handling happens on the managed side.
 */
package valrofen;

public class SumoProfileResponseHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.miroro.platform.mobile.push.sumosdk.service.profile.SumoProfileResponseHandler
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry links a native method to its JNI signature and managed handler getter;
		// n_onSuccess takes a SumoProfile object.
		__md_methods = 
			"n_onError:(ILjava/lang/String;)V:GetOnError_ILjava_lang_String_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Profile.ISumoProfileResponseHandlerInvoker, SumoPlugIn\n" +
			"n_onSuccess:(Lcom/miroro/platform/mobile/push/sumosdk/model/SumoProfile;)V:GetOnSuccess_Lcom_miroro_platform_mobile_push_sumosdk_model_SumoProfile_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Profile.ISumoProfileResponseHandlerInvoker, SumoPlugIn\n" +
			"";
		mono.android.Runtime.register ("Spark.Droid.SumoHandlers.SumoProfileResponseHandler, KayProtect.Droid", SumoProfileResponseHandler.class, __md_methods);
	}
	public SumoProfileResponseHandler ()
	{
		super ();
		// Only an instance whose runtime class is exactly this one triggers activation.
		if (getClass () == SumoProfileResponseHandler.class)
			mono.android.TypeManager.Activate ("Spark.Droid.SumoHandlers.SumoProfileResponseHandler, KayProtect.Droid", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void onError (int code, java.lang.String message)
	{
		n_onError (code, message);
	}

	private native void n_onError (int code, java.lang.String message);
	@Override
	public void onSuccess (com.miroro.platform.mobile.push.sumosdk.model.SumoProfile profile)
	{
		n_onSuccess (profile);
	}

	private native void n_onSuccess (com.miroro.platform.mobile.push.sumosdk.model.SumoProfile profile);
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Each added object stays reachable from Java until monodroidClearReferences empties the
		// list.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
