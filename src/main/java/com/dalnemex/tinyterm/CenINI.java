/*
 * Parses an INI file into a map from section name to that section's key/value map, and replaces
 * any earlier result on each load.
 */
package com.dalnemex.tinyterm;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CenINI {
	
	private HashMap<String, HashMap<String, String>> dictionary;
	
	public void load(File path) throws CenCustomException, IOException {
		BufferedReader br = null;
		dictionary = new HashMap<String, HashMap<String, String>> ();
		
		try {
			// A section line must start with '[' and end with ']'. In a property line the greedy
			// first group runs to the last '=', so "a=b=c" gives key "a=b" and value "c".
			Pattern sectionPattern = Pattern.compile("^\\[(.*)\\]$");
			Pattern propertyPattern = Pattern.compile("^(.*)=(.*)$");
			Matcher sectionMatcher, propertyMatcher;
			String line, currentKey = "";
			int lineNumber = 0;
			br = new BufferedReader(new FileReader(path));
			
			while ((line = br.readLine()) != null) {
				lineNumber++;
				
				if (line.isEmpty())
					continue;
				
				if ((sectionMatcher = sectionPattern.matcher(line)).matches()) {
					currentKey = sectionMatcher.group(1);
					dictionary.put(currentKey, new HashMap<String, String>());
				}
				else if ((propertyMatcher = propertyPattern.matcher(line)).matches() && !currentKey.isEmpty()) {
					dictionary.get(currentKey).put(propertyMatcher.group(1), propertyMatcher.group(2));
				}
				else {
					throw new CenCustomException("Could not parse (" + path.getName() + "), syntax error on line: " + lineNumber);
				}
			}
		}
		finally {
			if (br != null)
				br.close();
		}
	}
	
	public HashMap<String, HashMap<String, String>> getDictionary() {
		return dictionary;
	}
}
