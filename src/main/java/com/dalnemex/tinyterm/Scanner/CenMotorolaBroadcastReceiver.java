/*
 * Turns a DataWedge scan broadcast into a CenDecodeResult and passes it to the handler given to
 * SetEventHandler; without a handler, the broadcast is dropped.
 */
package com.dalnemex.tinyterm.Scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CenMotorolaBroadcastReceiver extends BroadcastReceiver
{	
	private static final String kMotorolaExtraDataLabel		= "com.motorolasolutions.emdk.datawedge.label_type";
	private static final String kMotorolaExtraDataString	= "com.motorolasolutions.emdk.datawedge.data_string";
	
	private CenScannerManager.EventHandler mEventHandler = null;
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String data 	= intent.getStringExtra(kMotorolaExtraDataString);
		String label 	= intent.getStringExtra(kMotorolaExtraDataLabel);
		
		if(mEventHandler != null)
		{	
			CenScannerManager.CenDecodeResult decodeResult = new CenScannerManager.CenDecodeResult();
			decodeResult.decodeData		= data;
			// Requires the data-string extra to be present, since the length is read straight from
			// it.
			decodeResult.length			= data.length();
			// The label is mapped through the loaded vendor symbology table and yields null if the
			// table isn't loaded or lacks the label.
			decodeResult.ident			= CenVendorScannerSupport.getCenturySymbologyIdentifier(label);
			
			mEventHandler.decodeSuccess(decodeResult);
		}
	}

	
	public void SetEventHandler(CenScannerManager.EventHandler eventHandler)
	{
		mEventHandler = eventHandler;
	}
}
