/*
 * Escapes '$', '%' and newline as %24, %25 and %0A, which keeps the '$' separators that Parser
 * splits on out of the text; decode reverses it.
 */
package dratazo.shared;

/**
 * This class is used for decoding and encoding the characters '$', '%' and newline in messages.
 */
public class StringCoder {
  
  /**
   * The Constants for coding
   */		
  final static String unwelcome = "$%\n";

  /**
   * Each code matches the character at the same index of unwelcome.
   */
  final static String[] rep = { "%24", // $
			 "%25", // %
			 "%0A"  // \n
  };

  
  public static String decode(String s) {
    
    StringBuffer out = new StringBuffer();
    int lastStart=0, current = 0;
    
    // Every '%' must start a three-character code. "a%24b" decodes to "a$b", while a '%' near the
    // end or an unknown code throws.
    while ((current = s.indexOf('%', lastStart)) != -1) {
      out.append(s.substring(lastStart,current));
      out.append(decodeCharacter(s.charAt(current+1), 
				 s.charAt(current+2)));
      lastStart = current + 3;
    }
    out.append(s.substring(lastStart));
    return new String(out);
  }

  public static char decodeCharacter(char c1, char c2) {
    String s = "%";
    s = s + c1 + c2;
    for (int i = 0; i < rep.length; i++) {	
      if (s.equals(rep[i])) {
	return unwelcome.charAt(i);
      }
    }
    throw new RuntimeException("Unknown Character: "+s);
  }

  public static String encode(String s) {
    StringBuffer out = new StringBuffer();
    int length = s.length();
    for (int i = 0; i < length; i++) {
      out.append(encodeCharacter(s.charAt(i)));
    }
    return new String(out);
  }
  
  /**
   * Characters not in unwelcome pass through unchanged; encode("5$") gives "5%24".
   */
  public static String encodeCharacter(char c) {
    int p = unwelcome.indexOf(c);
    if (p == -1) {
      return new String(new char[] { c });
    } else 
      return rep[p];
  }
}
