/*
 * Java-side peer for the SDK's device response callback, which hands either an error code with its
 * message or the resulting SumoDevice to a managed object. Registration in the static block must
 * happen before construction, because the constructor asks the runtime to pair the new Java object
 * with its managed counterpart. After that, onError and onSuccess only forward to native methods.
 */
package valrofen;

public class SumoDeviceResponseHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceResponseHandler
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry links a native method to its JNI signature and managed handler getter;
		// n_onSuccess takes a SumoDevice object.
		__md_methods = 
			"n_onError:(ILjava/lang/String;)V:GetOnError_ILjava_lang_String_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Device.ISumoDeviceResponseHandlerInvoker, SumoPlugIn\n" +
			"n_onSuccess:(Lcom/miroro/platform/mobile/push/sumosdk/model/SumoDevice;)V:GetOnSuccess_Lcom_miroro_platform_mobile_push_sumosdk_model_SumoDevice_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Device.ISumoDeviceResponseHandlerInvoker, SumoPlugIn\n" +
			"";
		mono.android.Runtime.register ("Spark.Droid.SumoHandlers.SumoDeviceResponseHandler, KayProtect.Droid", SumoDeviceResponseHandler.class, __md_methods);
	}
	public SumoDeviceResponseHandler ()
	{
		super ();
		// The managed object is activated only when the runtime class is exactly this one, so
		// subclasses are left out.
		if (getClass () == SumoDeviceResponseHandler.class)
			mono.android.TypeManager.Activate ("Spark.Droid.SumoHandlers.SumoDeviceResponseHandler, KayProtect.Droid", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void onError (int code, java.lang.String message)
	{
		n_onError (code, message);
	}

	private native void n_onError (int code, java.lang.String message);
	@Override
	public void onSuccess (com.miroro.platform.mobile.push.sumosdk.model.SumoDevice device)
	{
		n_onSuccess (device);
	}

	private native void n_onSuccess (com.miroro.platform.mobile.push.sumosdk.model.SumoDevice device);
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// Added objects stay strongly referenced by this list until monodroidClearReferences is
		// called; clearing keeps the list itself for reuse.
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
