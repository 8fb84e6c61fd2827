/*
 * Wraps Dialog with a fluent Builder: callers set a content view and a theme id, then create()
 * constructs the dialog with that theme and installs the view.
 */
package com.drarevex.iq_fitfun;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

// A Dialog with a Builder that sets its theme and content view.

public class ShadowDialog extends Dialog 
{
	public ShadowDialog(Context context, int theme) 
	{
		super(context, theme);
	}
	
	public ShadowDialog(Context context) 
	{
		super(context);
	}
	
	public static class Builder 
	{
		private Context context;
		private View contentView;
		/**
		 * Stays 0 when setTheme is not called; Dialog treats 0 as the context's default dialog
		 * theme.
		 */
		private int theme;

		public Builder(Context ctx) 
		{
			context = ctx;
		}
		
		public Builder setContentView(View v) 
		{
			contentView = v;
			return this;
		} 	
		
		public Builder setTheme(int th) 
		{
			theme = th;
			return this;
		} 	
		
		public ShadowDialog create() 
		{
			ShadowDialog dialog = new ShadowDialog(context, theme);
			dialog.setContentView(contentView);
			return dialog;
		}
	}
}
