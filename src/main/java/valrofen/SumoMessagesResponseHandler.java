/*
 * Java-side peer that receives the SDK's message-list result and passes it to a managed object via
 * the Mono for Android runtime. The static block registers the native method table, the
 * constructor activates the managed counterpart, and onError and onSuccess forward their arguments
 * unchanged. The messages arrive as a raw ArrayList, so element types are not checked here.
 */
package valrofen;

public class SumoMessagesResponseHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.miroro.platform.mobile.push.sumosdk.service.message.SumoMessagesResponseHandler
{
/** @hide */
	public static final String __md_methods;
	static {
		// The onSuccess entry declares a java.util.ArrayList parameter, which must match the
		// native method's signature below.
		__md_methods = 
			"n_onError:(ILjava/lang/String;)V:GetOnError_ILjava_lang_String_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Message.ISumoMessagesResponseHandlerInvoker, SumoPlugIn\n" +
			"n_onSuccess:(Ljava/util/ArrayList;)V:GetOnSuccess_Ljava_util_ArrayList_Handler:Com.Walmart.Platform.Mobile.Push.Sumosdk.Service.Message.ISumoMessagesResponseHandlerInvoker, SumoPlugIn\n" +
			"";
		mono.android.Runtime.register ("Spark.Droid.SumoHandlers.SumoMessagesResponseHandler, KayProtect.Droid", SumoMessagesResponseHandler.class, __md_methods);
	}
	public SumoMessagesResponseHandler ()
	{
		super ();
		// Activation is skipped for subclasses, so only a direct instance of this class binds the
		// managed type.
		if (getClass () == SumoMessagesResponseHandler.class)
			mono.android.TypeManager.Activate ("Spark.Droid.SumoHandlers.SumoMessagesResponseHandler, KayProtect.Droid", "", this, new java.lang.Object[] {  });
	}
	@Override
	public void onError (int code, java.lang.String message)
	{
		n_onError (code, message);
	}

	private native void n_onError (int code, java.lang.String message);
	@Override
	public void onSuccess (java.util.ArrayList messages)
	{
		n_onSuccess (messages);
	}

	private native void n_onSuccess (java.util.ArrayList messages);
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is allocated lazily, so a peer that never receives a reference holds no list at
		// all.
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
