/*
 * Java-side peer that receives push SDK callbacks and forwards each one to a managed object
 * through the Mono for Android runtime. It implements two SDK interfaces, one for charge warnings
 * and one for device updates, so both streams arrive in this one instance. The static initializer
 * registers the native method table before any instance exists. Each public callback passes its
 * arguments unchanged to a private native method.
 */
package valrofen;

public class SumoChargeHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.miroro.platform.mobile.push.sumosdk.SumoChargeHandler,
		com.miroro.platform.mobile.push.sumosdk.service.device.SumoDeviceUpdateHandler
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each newline-terminated entry pairs a native method name and its JNI signature with the
		// managed handler getter that serves it, and the runtime reads this table when binding the
		// natives.
		__md_methods = 
			"n_onGooglePlayServicesWarning:(I)V:GetOnGooglePlayServicesWarning_IHandler:Com.Walmart.Platform.Mobile.Push.Sumosdk.ISumoChargeHandlerInvoker, SumoPlugIn\n" +
			"n_onWarning:(ILjava/lang/String;)V:GetOnWarning_ILjava_lang_String_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.ISumoChargeHandlerInvoker, SumoPlugIn\n" +
			"n_onError:(ILjava/lang/String;)V:GetOnError_ILjava_lang_String_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Device.ISumoDeviceUpdateHandlerInvoker, SumoPlugIn\n" +
			"n_onSuccess:(Ljava/util/UUID;)V:GetOnSuccess_Ljava_util_UUID_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Device.ISumoDeviceUpdateHandlerInvoker, SumoPlugIn\n" +
			"";
		mono.android.Runtime.register ("Spark.Droid.SumoHandlers.SumoChargeHandler, KayProtect.Droid", SumoChargeHandler.class, __md_methods);
	}
	public SumoChargeHandler ()
	{
		super ();
		// The managed object is activated only for this exact class, so a Java subclass does not
		// bind this managed type here.
		if (getClass () == SumoChargeHandler.class)
			mono.android.TypeManager.Activate ("Spark.Droid.SumoHandlers.SumoChargeHandler, KayProtect.Droid", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void onGooglePlayServicesWarning (int code)
	{
		n_onGooglePlayServicesWarning (code);
	}

	private native void n_onGooglePlayServicesWarning (int code);
	@Override
	public void onWarning (int code, java.lang.String message)
	{
		n_onWarning (code, message);
	}

	private native void n_onWarning (int code, java.lang.String message);
	@Override
	public void onError (int code, java.lang.String message)
	{
		n_onError (code, message);
	}

	private native void n_onError (int code, java.lang.String message);
	@Override
	public void onSuccess (java.util.UUID uuid)
	{
		n_onSuccess (uuid);
	}

	private native void n_onSuccess (java.util.UUID uuid);
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first reference and keeps each added object reachable from
		// Java until monodroidClearReferences empties it.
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
