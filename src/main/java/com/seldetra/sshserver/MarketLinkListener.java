package com.seldetra.sshserver;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class MarketLinkListener
	  implements View.OnClickListener
	{
		MarketLinkListener(RateAppDialog rateAppDialog, Context context, Dialog dialog)
		{
			this.owner = rateAppDialog;		  
		    this.context = context;
		    this.dialog = dialog;
		}

		private final Context context;
		final RateAppDialog owner;
		private final Dialog dialog;
		
		/**
		 * Opens the store page for the package_name resource. The dialog is dismissed only if
		 * startActivity returns without throwing; with no app for the store link it stays open.
		 */
		public final void onClick(View view)
		{
		    try {
		        this.context.startActivity(new Intent("android.intent.action.VIEW", 
		        Uri.parse("market://details?id=" + this.context.getResources().getString(R.string.package_name))));
		        this.dialog.dismiss();
		    } catch (ActivityNotFoundException e) {
		    }
		}
		
}
