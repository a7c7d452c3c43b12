/*
 * Converts a hex string into bytes, two digits per byte, in either case. It throws
 * CenCustomException on an odd length or on a character that is not a hex digit.
 */
package com.dalnemex.tinyterm;

public class CenEncodeUtil {

	public static byte[] convertHexStringToByteArray(String text) throws CenCustomException {
		if (text.length() % 2 != 0)
			throw new CenCustomException("Hex string contains an invalid number of digits.");
		
		byte[] bytes = new byte[text.length() / 2];
		
		for (int i = 0; i < bytes.length; i++) {
			String sub = text.substring(i * 2, i * 2 + 2);
			int subHexPlace = convertHexitToDecimal(sub.charAt(0));
			int subOnePlace = convertHexitToDecimal(sub.charAt(1));
			// For "Ff" this gives 15 * 16 + 15 = 255, which the byte cast stores as -1.
			bytes[i] = (byte)(subHexPlace * 16 + subOnePlace);
		}
		
		return bytes;
	}

	public static int convertHexitToDecimal(char hexit) throws CenCustomException {
		if (hexit >= '0' && hexit <= '9') {
			return hexit - '0';
		}
		else if (hexit >= 'a' && hexit <= 'f') {
			return 10 + hexit - 'a';
		}
		else if (hexit >= 'A' && hexit <= 'F') {
			return 10 + hexit - 'A';
		}
		else {
			throw new CenCustomException("Invalid hexidecimal digit.");
		}
	}
}
