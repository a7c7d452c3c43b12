package com.dalnemex.tinyterm.Scanner;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.honeywell.decodemanager.DecodeManager;
import com.honeywell.decodemanager.SymbologyConfigBase;
import com.honeywell.decodemanager.SymbologyConfigs;
import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

/**
 * The Honeywell Scanner manager.
 * <p>
 * The Honeywell scanner manager implements the {@link CenScannerManager CenScannerManager} 
 * interface to control and communication with Honeywell scanners and the
 * DecoderService.
 * </p>
 * 
 * @see CenScannerManager
 */
class HoneywellScannerManager implements CenScannerManager 
{
	/** Specifies the scan period */
	private final static int kScanTimeout							= 2000;
	
	/** The handler to the class that handles the EventHandler interface */
	private EventHandler mHandler		                            = null;

	/** The DecodeManager to control and communication with Honeywell scanner */
	private DecodeManager mDecodeManager                            = null;

	/** Holds a reference to the SymbologyConfigs class */
	private SymbologyConfigs mSymbologyConfigs                      = new SymbologyConfigs();

	/** Flag to indicate if the decoder service is in scanning mode or not */
	private boolean mScanning                                       = false;

	/** Holds the context */
	private Context mContext                                        = null;
	
	/** 
	 * HoneywellScannerManager Constructor.
	 * @param context - Context configuring the scanner.
	 */
	public HoneywellScannerManager(Context context) 
	{
		super();
		mContext		= context;
	}
		
	/** {@inheritDoc} */
	@Override
	public void setEventHandler(EventHandler handler)
	{
		mHandler = handler;
	}
	
	public void addSymbologyConfig(SymbologyConfigBase config)
	{
		mSymbologyConfigs.addSymbologyConfig(config);
	}
	
	/** {@inheritDoc} */
	@Override
	public void startScanner()
	{
		if(mDecodeManager == null)
		{
			mDecodeManager = new DecodeManager(mContext, mScannerHandler);
		}
		
		// Set the defaults
		try 
		{
			mDecodeManager.setSymbologyDefaults(100);
		}
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void stopScanner()
	{
		if (mDecodeManager != null) 
		{
	    	// Relinquish the DecodeManager
			try 
			{
				mDecodeManager.release();
				mDecodeManager = null;
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void performScan()
	{
		if(!mScanning)
		{
			try 
			{
				mDecodeManager.doDecode(kScanTimeout);
				mScanning = true;
			} 
			catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public void cancelScan()
	{
		if (mScanning) 
		{
    		try
    		{
    			mDecodeManager.cancelDecode();
    			mScanning = false;
			} 
    		catch (RemoteException e) 
			{
    			e.printStackTrace();
			}
		}
	}
	
	/**
	 * Holds a reference to the handler for handling events from the Decoder Service.
	 */
	private Handler mScannerHandler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
		    // Dispatch the messages from the decoder service
		    switch (msg.what) 
			{
		    	case 4096: // decode success
		    		if(mHandler != null)
		    		{
		    			DecodeResult decodeData = (DecodeResult) msg.obj;
		    			
		    			CenDecodeResult cendData 	= new CenDecodeResult();
		    			cendData.codeId 			= decodeData.codeId;
		    			cendData.aimId				= decodeData.aimId;
		    			cendData.length				= decodeData.length;
		    			cendData.decodeData			= decodeData.barcodeData;
		    			
		    			mHandler.decodeSuccess(cendData);
		    		}
		    		break;
		    		
		    	case 4097: // decode failure
		    		if(mHandler != null)
		    		{
		    			mHandler.decodeFailure();
		    		}
		    		break;
		    	case 4098: // configuration ready
		    		// Set the configuration of the Scanner
					try 
					{
						if(mDecodeManager != null)
						{
							mDecodeManager.setSymbologyConfigs(mSymbologyConfigs);
						}
					}
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
		    		break;
		    	default:
		    		super.handleMessage(msg);
		    		break;
			}
		}
	};

}
