package dratazo.shared;

public class Parser {

    static final String SEPARATOR = "$";

    /**
     * Splits on every "$" and keeps empty tokens, so n separators give n+1 tokens. For example,
     * "a$$b" gives {"a","","b"} and "" gives {""}.
     */
    public static String [] parseEvent(String eventString){
	// the event string is parsed
	// into an array of strings.
	int tokens= 1;
	int next = -1;
	int last = 0;
	// count the number of tokens
	while((next = eventString.indexOf(SEPARATOR, last))
		 	>-1){
	    last = next+1;
	    tokens++;
	}
	// extract every token
	String[] result = new String[tokens];
	int beginIndex = 0;
	for(int i = 0; i < tokens-1; i++){
	    int endIndex = eventString.indexOf(SEPARATOR,
					   beginIndex);
	    result[i] = eventString.substring(beginIndex,
					      endIndex);
	    beginIndex = endIndex+1;
	}
	result[tokens-1] = eventString.substring(beginIndex);
	return result;
    }
}
