package console;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SmallProperties extends Hashtable {
	private String fileName;
	
	/** Set this to "true" in order to get debugging output while parsing */
	public boolean debugging = true;

	// TODO : make the "array"-capability possible:
	// Currently only one indirection is allowed (e.g. "audio icon = { a b c d }")
	
public SmallProperties() throws IOException {
	// empty on purpose
} 
public void debug(Object o) {
	if (debugging) System.err.println("[console] " + o);
}
private void printEntryHint(String key) {
			debug("Did you edit the property file " + this.fileName + " ?");
			debug("It should contain the entry : " + key);
}
/**
 * Case-sensitive. Only "true", "1", "yes" and "ja" count as true. A missing key gives false plus a
 * hint.
 */
public boolean getBoolean(String key) {
	String result = (String) get(key);
	if (result==null) {
		printEntryHint(key);
		return false;
	} 
	if (result.equals("true")) return true;
	if (result.equals("1"))    return true;
	if (result.equals("yes"))  return true;
	if (result.equals("ja"))   return true;
	return false;
}
public int getInt(String key) {
	try {
		// A missing key passes null, which parseInt rejects with NumberFormatException, so 0 is
		// returned.
		return Integer.parseInt((String) get(key));
	} catch (NumberFormatException e) {
		printEntryHint(key);
		debug("I return 0 in order to proceed");
		return 0;
	}
}
public int [] getIntArray(String key) {
	StringTokenizer tk =  new StringTokenizer((String) get(key));
	int used = tk.countTokens(); // just an approximation
	int resultI = 0;
	// Sized by token count. Tokens that fail to parse leave zeros at the end: "3 x 7" gives [3, 7,
	// 0].
	int [] result = new int[used];
	while (tk.hasMoreElements()) {
		try {
		result[resultI] = Integer.parseInt((String) tk.nextElement());		
		resultI++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	return result;
}
public String getString(String key) {
	String result = (String) get(key);
	if (result==null) {
		printEntryHint(key);
	}
	return result;
}
/** This procedure loads a key-value-pair from the specified URL.
 *  Comments start with "//" or "#" and are ignored. Values can be in 
 * {}s (like enumerations) they are ignored */
public void loadFromFile(URL url) throws IOException {
	this.fileName = url.getFile();

	BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
	String line = "";
	StringTokenizer lineTk;
	String key; 
	String value; 
	String token;
	int line_nr=0;
	int token_nr=0;
	debug("OOO");
	try {
		// The first pass handles the empty initial line. The loop ends when readLine() returns null at
		// end of file.
		while (line != null) {
			line_nr++;
			lineTk = new StringTokenizer(line);
			key = "";
			value = "";
			debug("new Line");
			while (lineTk.hasMoreTokens()) {
				token_nr++;
				debug(line_nr + " ? " + token_nr);	
				// This call also makes spaces, braces and commas the delimiters for the rest of the
				// line. Key tokens are joined without separators: "audio icon" becomes "audioicon".
				token = lineTk.nextToken(" {,}");
				if (token.equals("//")) break; // Comment
				if (token.equals("#") ) break;
				// "=" must stand alone as a token. Lines without it store nothing.
				if (token.equals("=")) {
					// Only one level of indirection supported
					while (lineTk.hasMoreTokens()) {
						debug(line_nr + " ... " + token_nr);
						token = lineTk.nextToken();
						if (token.equals("//")) break;
						if (token.equals("#" )) break;
						if (token.equals("{"  ) )      token    = " ";
						if (token.equals("}"  ) )      token    = " ";
						if (token.equals(","  ) )      token    = " ";
						// Value tokens are joined by spaces: "a = { 1, 2 }" stores "1 2".
						value = value + token + " ";
					} // end for syntax
					put(key, value.trim());
					break;
				} // end is value
				key = key + token;
			} // for tokens
	       line = in.readLine();
		} // for lines
	} finally {
		in.close();
	}
} 
/** test */
public void show() {
	// Relies on keys() and elements() enumerating entries in the same order.
	Enumeration values = this.elements();
	Enumeration keys   = this.keys();

	while (keys.hasMoreElements()) {
		debug(keys.nextElement() + " = " + values.nextElement());
	}
}
}
