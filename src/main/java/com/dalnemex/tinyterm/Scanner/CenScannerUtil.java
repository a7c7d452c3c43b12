package com.dalnemex.tinyterm.Scanner;

import android.content.Context;
import android.view.KeyEvent;

import com.dalnemex.tinyterm.CenSoundEffect;
import com.dalnemex.tinyterm.CenSoundManager;

/**
 * A Scanner utility class.
 * <p>
 * Consumer-Friendly general scanner operations.
 * </p>
 */
public class CenScannerUtil 
{
	private static final int kScanKey = 0x94;
	
	public static CenScannerManager initializeScannerManager(Context context, CenScannerManager.EventHandler eventHandler)
	{
		CenScannerManager scanner = CenScannerFactory.CreateScannerManager(context);

		if (scanner == null)
		{
			// no scanner type found.
		}
		else
		{
			scanner.setEventHandler(new CenScannerManager.EventHandler() {
							
				@Override
				public void decodeSuccess(CenScannerManager.CenDecodeResult decodeResult) 
				{
					if (CenVendorScannerSupport.DetectScannerType() == CenScannerType.Honeywell)
					{
						CenSoundManager.playSound(CenSoundEffect.BEEP);
					}

					
					if ( eventHandler != null )
					{
						eventHandler.decodeSuccess(decodeResult);
					}
				}
				
				@Override
				public void decodeFailure()
				{
					if (CenVendorScannerSupport.DetectScannerType() == CenScannerType.Honeywell)
					{
						CenSoundManager.playSound(CenSoundEffect.BUZZ);
					}

					
					if ( eventHandler != null )
					{
						eventHandler.decodeFailure();
					}
				}
			});
		}
		return scanner;
	}
	
	/**
	 * Handles activity events to start the Scanner.
	 * 
	 * @param context - Main Activity for the Application.
	 * @param scannerManager - Available Scanner Manager instance.
	 */
	public static void onResume(Context context, CenScannerManager scannerManager)
	{
		if ( scannerManager != null )
		{
			scannerManager.startScanner();
			
			CenSoundManager.init(context);
			CenSoundManager.loadSounds();
		}
	}
	
	/**
	 * Handles activity events to stop the Scanner.
	 * 
	 * @param scannerManager - Available Scanner Manager instance of the mainActivity
	 */
	public static void onPause(CenScannerManager scannerManager)
	{
		if ( scannerManager != null )
		{
			scannerManager.stopScanner();
		}
	}
	
	/**
	 * Handles activity events to cleanup for the Scanner.
	 */
	public static void onDestroy()
	{
		CenSoundManager.cleanup();
	}


	/**
	 * Handles the Key Down event for the activity.
	 * <p>
	 * Maps the keys that are scanner specific with respect to the Consumer 
	 * application.
	 * </p>
	 * 
	 * @param scannerManager - Available Scanner Manager instance
	 * @param keyCode        - Key Code of the requested KeyDown event
	 * @param keyEvent       - Key Event of the requested KeyDown event
	 * 
	 * @return True if the event was handled, false otherwise.
	 */
	public static boolean onKeyDown(CenScannerManager scannerManager, int keyCode, KeyEvent keyEvent)
	{
		boolean eventHandled = true;
		
		// Check the scanner
		if(scannerManager == null)					return false;
		if (CenVendorScannerSupport.DetectScannerType() != CenScannerType.Honeywell) return false;
		
		// Process the keys based on the scanner.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_UNKNOWN:
			if (((keyEvent.getScanCode() == kScanKey) || (keyEvent.getScanCode() == 87) || (keyEvent.getScanCode() == 88))) 
		    {
				scannerManager.performScan();
		    }
			break;
		case KeyEvent.KEYCODE_ENTER:
			scannerManager.performScan();
			break;
		default:
			eventHandled = false;
		}
		
		return eventHandled;
	}
	
	/**
	 * Handles the Key Up event for the activity.
	 * <p>
	 * Maps the keys that are scanner specific with respect to the Consumer 
	 * application.
	 * </p>
	 * 
	 * @param scannerManager - Available Scanner Manager instance
	 * @param keyCode        - Key Code of the requested KeyUp event
	 * @param keyEvent       - Key Event of the requested KeyUp event
	 * 
	 * @return True if the event was handled, false otherwise.
	 */
	public static boolean onKeyUp(CenScannerManager scannerManager, int keyCode, KeyEvent keyEvent)
	{
		boolean eventHandled = true;
		
		// Check the scanner
		if(scannerManager == null)					return false;
		if (CenVendorScannerSupport.DetectScannerType() != CenScannerType.Honeywell) return false;

		// Process the keys based on the scanner.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_UNKNOWN:
			if (((keyEvent.getScanCode() == kScanKey) || (keyEvent.getScanCode() == 87) || (keyEvent.getScanCode() == 88))) 
		    {
				scannerManager.cancelScan();
		    }
			break;
		case KeyEvent.KEYCODE_ENTER:
			scannerManager.cancelScan();
			break;
		default:
			eventHandled = false;
		}

		return eventHandled;
	}

}
