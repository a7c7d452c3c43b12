package com.dalnemex.tinyterm.Scanner;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * The Motorola Scanner manager.
 * <p>
 * The Motorola scanner manager implements the {@link CenScannerManager CenScannerManager} 
 * interface to control and communication with Motorola scanners and the
 * DataWedge.
 * </p>
 * 
 * @see CenScannerManager
 */
class MotorolaScannerManager implements CenScannerManager 
{
	/** Action constants */
	private static final String kMotorola_ActionScan_Trigger		= "com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER";
	
	/** Parameter extra keys */
	private static final String kMotorola_Param_ExtraParameter		= "com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER";
	
	/** Command constants */
	private static final String kMotorola_Command_StartScanning		= "START_SCANNING";
	
	/** The handler to the class that handles the EventHandler interface */
	private EventHandler mEventHandler								= null;
	
	/** BroadcastReceiver for the data wedge intent **/
	private CenMotorolaBroadcastReceiver mBroadcastReceiver			= null;
	
	/**Context configuring the Scanner Manager*/
	private Context mContext										= null;
	
	/** 
	 * MotorolaScannerManager Constructor.
	 * @param context - Context configuring the scanner.
	 */
	public MotorolaScannerManager(Context context) 
	{
		super();
		mContext = context;
	}

	/** {@inheritDoc} */
	@Override
	public void setEventHandler(EventHandler eventHandler)
	{
		mEventHandler = eventHandler;
		
	}
	
	/** {@inheritDoc} */
	@Override
	public void startScanner()
	{
		// Registers the broadcast receiver for the scan results sent by the data wedge
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalnemex.tinyterm.ACTION_SCAN");
        filter.addCategory("com.dalnemex.tinyterm.BARCODE_SCANNING");
		
        mBroadcastReceiver = new CenMotorolaBroadcastReceiver();
        mBroadcastReceiver.SetEventHandler(mEventHandler);
	    
        mContext.registerReceiver(mBroadcastReceiver, filter);
	}

	/** {@inheritDoc} */
	@Override
	public void stopScanner()
	{
		// Unregister Broadcast receiver.
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	/** {@inheritDoc} */
	@Override
	public void performScan()
	{
        // This portion is used to start a software trigger of the laser scanner.
        
        Intent trigger = new Intent();
        trigger.setAction(kMotorola_ActionScan_Trigger);
        trigger.putExtra(kMotorola_Param_ExtraParameter, kMotorola_Command_StartScanning);
        mContext.sendBroadcast(trigger);
	}
	
	/** {@inheritDoc} */
	@Override
	public void cancelScan()
	{
		//Not needed
	}
}
