/*
 * Dialog subclass whose constructors register each new instance through Runtime.initInstance once
 * the superclass constructor has run. The back-press and detach callbacks are forwarded by name to
 * Runtime.callJSMethod with an empty argument array and a void return type. The two __super
 * methods give callers the inherited hashCode and equals.
 */
package com.pelmeria.gen.android.app;

public class Dialog_vendor_2_557369_DialogImpl extends android.app.Dialog implements com.pelmeria.NativeScriptHashCodeProvider {
	public Dialog_vendor_2_557369_DialogImpl(android.content.Context context, int themeResId) {
		super(context, themeResId);

		com.pelmeria.Runtime.initInstance(this);
	}

	public Dialog_vendor_2_557369_DialogImpl(android.content.Context context) {
		super(context);

		com.pelmeria.Runtime.initInstance(this);
	}

	protected Dialog_vendor_2_557369_DialogImpl(android.content.Context context, boolean cancelable, android.content.DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

		com.pelmeria.Runtime.initInstance(this);
	}

	public void onBackPressed() {
		java.lang.Object[] args = new java.lang.Object[0];
		// The superclass onBackPressed is not called here, so the dialog's default back handling
		// runs only if the forwarded method triggers it.
		com.pelmeria.Runtime.callJSMethod(this, "onBackPressed", void.class, args);
	}

	public void onDetachedFromWindow() {
		java.lang.Object[] args = new java.lang.Object[0];
		com.pelmeria.Runtime.callJSMethod(this, "onDetachedFromWindow", void.class, args);
	}

	public int hashCode__super() {
		return super.hashCode();
	}

	public boolean equals__super(java.lang.Object other) {
		return super.equals(other);
	}

}
