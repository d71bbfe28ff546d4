package dratazo.shared.applet;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 Class that encapsulates an HTML applet block description.<br>
 It remembers all of the attributes and parameters that appear in a
 definition of an applet in an html file, and is used to create an
 instance of that applet.
*/

public class HtmlAppletBlock {
    private static int ch = 0;   // current character of the one parse at a time

    private WebClassLoader classLoader = null;  // used to cache classLoader

    public static final String
	PARSE_WARN_MSG =
	"HTML parse warning: ",
        ERR_MSG_NAME_REQ =
	"name required",
	ERR_MSG_VALUE_REQ =
	"value required",
        ERR_MSG_PARAM_OUTSIDE =
	"parameter outside applet definition",
        ERR_MSG_CODE_REQ =
	"code attribute required",
        ERR_MSG_BAD_CODE =
	"bad code attribute value",
        ERR_MSG_BAD_CODEBASE =	
	"bad code base attribute value",
        ERR_MSG_HEIGHT_REQ =
	"height attribute required",
        ERR_MSG_BAD_HEIGHT =
	"bad height attribute value",
        ERR_MSG_WIDTH_REQ =
	"width attribute required",
        ERR_MSG_BAD_WIDTH =
	"bad width attribute value",
        ERR_MSG_UNEXPECTED_ENDAPPLET =
	"unexpected </APPLET> tag",
	ERR_MSG_UNEXPECTED_EOF =
	"unexpected end of input",
	ERR_MSG_UNEXPECTED_APPLET =
	"applet in applet or forgotten </APPLET> tag",
	ERR_MSG_ATTRIB_REDEFINED =
	"redefinition of applet attribute";
    
    public Hashtable aHashtableOfAStringByAString_ = new Hashtable();
    public URL aDocumentBaseURL_;

    /** Constructor: make an applet block from the document base and the
     attributes of an applet tag, checking the required attributes. */
    public HtmlAppletBlock(URL aDocumentBaseURL_, Hashtable attributes) {
	this.aDocumentBaseURL_ = aDocumentBaseURL_;
	this.aHashtableOfAStringByAString_ = (Hashtable) attributes.clone();
	String codeBase = (String) this.aHashtableOfAStringByAString_.get("codebase");
	URL codeURL = aDocumentBaseURL_;
	if (codeBase == null)
	    this.aHashtableOfAStringByAString_.put("codebase", "./");
	else
	    try {
		codeURL = new URL(aDocumentBaseURL_, codeBase);
	    } catch (MalformedURLException e) {
		throw new IllegalArgumentException(ERR_MSG_BAD_CODEBASE);
	    }
	String code = (String) this.aHashtableOfAStringByAString_.get("code");
	if (code == null)
	    throw new IllegalArgumentException(ERR_MSG_CODE_REQ);
	// append ".class" if necessary
	if (!code.endsWith(".class"))
	    code += ".class";
	// convert / to . in code field
	code = code.replace('/', '.');
	this.aHashtableOfAStringByAString_.put("code", code);
	// verify that the URL of the applet code is well formed
	try {
	    new URL(codeURL, code);
	} catch (MalformedURLException e) {
	    throw new IllegalArgumentException(ERR_MSG_BAD_CODE);
	}
	String width = (String) this.aHashtableOfAStringByAString_.get("width");
	if (width == null)
	    throw new IllegalArgumentException(ERR_MSG_WIDTH_REQ);
	try {
	    Integer.parseInt(width);
	} catch (NumberFormatException e) {
	    throw new IllegalArgumentException(ERR_MSG_BAD_WIDTH);
	}
	String height = (String) this.aHashtableOfAStringByAString_.get("height");
	if (height == null) 
	    throw new IllegalArgumentException(ERR_MSG_HEIGHT_REQ);
	try {
	    Integer.parseInt(height);
	} catch (NumberFormatException e) {
	    throw new IllegalArgumentException(ERR_MSG_BAD_HEIGHT);
	}
    }

    /**
     Create a stubbed version of an applet
    */
    public Applet getAStubbedApplet()
	throws ClassNotFoundException, IllegalAccessException,
	InstantiationException {
	String classname = (String) aHashtableOfAStringByAString_.get("code");
	if (classname == null)
	    throw new IllegalArgumentException(ERR_MSG_CODE_REQ);
	if (!classname.endsWith(".class"))
	    throw new IllegalArgumentException(ERR_MSG_BAD_CODE);
	// strip ".class"
	if (classname.endsWith(".class"))
	    classname = classname.substring(0,
					    classname.length() - 6);
	// create applet
	Applet applet;
	String codebase = (String) aHashtableOfAStringByAString_.get("codebase");
	applet = (Applet) Class.forName(classname).newInstance();
	// add a stub
	SimpleAppletStub stub =
	    new SimpleAppletStub(applet, aHashtableOfAStringByAString_, aDocumentBaseURL_, null);
	applet.setStub(stub);
	return applet;
    }

    /** create a stubbed applet with AppletContext context and class
     loader sourceJarFile */
    public Applet getAStubbedApplet(AppletContext context, File sourceJarFile)
	throws ClassNotFoundException, IllegalAccessException,
	InstantiationException {
	String classname = (String) aHashtableOfAStringByAString_.get("code");
	if (classname == null)
	    throw new IllegalArgumentException(ERR_MSG_CODE_REQ);
	if (!classname.endsWith(".class"))
	    throw new IllegalArgumentException(ERR_MSG_BAD_CODE);
	// strip ".class"
	if (classname.endsWith(".class"))
	    classname = classname.substring(0,
					    classname.length() - 6);
	// create applet
	Applet applet;
	String codebase = (String) aHashtableOfAStringByAString_.get("codebase");
	ClassLoader cl =
	    (sourceJarFile == null? null : getClassLoader(sourceJarFile));
	if (cl != null)
	    applet = (Applet) cl.loadClass(classname).newInstance();
	else 
	    applet = (Applet) Class.forName(classname).newInstance();
	// add a stub
	SimpleAppletStub stub =
	    new SimpleAppletStub(applet, aHashtableOfAStringByAString_, aDocumentBaseURL_, context);
	applet.setStub(stub);
	return applet;
    }

    /** get a ClassLoader for this HtmlAppletBlock */
    protected ClassLoader getClassLoader(File sourceJarFile) {
	String javaVersion = System.getProperty("java.version");
	if (javaVersion.startsWith("1.0") ||
	    javaVersion.startsWith("1.1")) {
	    return this.getClass().getClassLoader();
	}
	else if (classLoader != null)
	    return classLoader;
	else if (sourceJarFile == null)
	    return ClassLoader.getSystemClassLoader();
	else {
	    URL codeURL;
	    String codeBase = (String) aHashtableOfAStringByAString_.get("codebase");
	    codeURL = aDocumentBaseURL_;
	    if (! codeBase.equals(""))
		try {
		    codeURL = new URL(aDocumentBaseURL_, codeBase);
		} catch (MalformedURLException e) {
		    throw new IllegalArgumentException(ERR_MSG_BAD_CODEBASE);
		}
	    Vector scan_archives = new Vector();
	    // maps each archive URL to its name
	    Hashtable jar_names = new Hashtable();
	    String archives;
	    archives = (String) aHashtableOfAStringByAString_.get("archive");
	    if (archives != null) {
		StringTokenizer st =
		    new StringTokenizer(archives, ",", false);
		while (st.hasMoreTokens()) {
		    String jarFile = st.nextToken().trim();
		    try {
			scan_archives.addElement(new URL(codeURL, jarFile));
			jar_names.put(scan_archives.lastElement(), jarFile);
		    } catch (MalformedURLException e) {
			Msg.printDebugMsg
			    ("warning: invalid archive (" + jarFile + ")");
		    }
		}
	    }
	    URL[] archiveURLs = new URL[scan_archives.size()];
	    for (int i = 0; i < archiveURLs.length; i++) {
		archiveURLs[i] = (URL) scan_archives.elementAt(i);
	    }
	    classLoader =
		new WebClassLoader(codeURL, archiveURLs, sourceJarFile,
				   jar_names);
	    return classLoader;
	}
    }
    
    /** parse an array of blocks from a URL; parses share ch, so they
     run one at a time */
    private static synchronized Vector parseBlocks(URL url) throws IOException {
	Vector blocks = new Vector();
	HtmlAppletBlock block = null; // current applet block
	boolean inApplet = false;
	String name;
	Hashtable tempAttributes;
	URL documentBase, docURL;

	URLConnection con = url.openConnection(); // open URL
	Reader reader = new BufferedReader(new InputStreamReader(con
								 .getInputStream()));
	docURL = con.getURL();
	// create documentBase, just in case
	try {
	    documentBase = new URL(docURL, "./");
	} catch (MalformedURLException e) {
	    throw new RuntimeException("can't happen : " + e);
	}
	// grab all HTML tags
	while (true) {
	    ch = reader.read();
	    if (ch == -1)
		break; // end of input
	    if (ch != '<')
		continue; // ignore character
	    // parse an HTML tag
	    ch = reader.read();
	    if (ch == '/') {
		ch = reader.read();
		name = readName(reader);
		if (name.equalsIgnoreCase("applet")) {
		    //closing applet tag
		    if (!inApplet)
			Msg.printMsg(PARSE_WARN_MSG +
				     ERR_MSG_UNEXPECTED_ENDAPPLET);
		    else {
			inApplet = false;
			if (block != null) {
			    blocks.addElement(block);
			    block = null;
			}
		    }
		}
	    } else {
		// NOT closing applet tag
		name = readName(reader);
		if (name.equalsIgnoreCase("applet")) {
		    // start or another applet tag
		    if (inApplet) {
			Msg.printMsg(PARSE_WARN_MSG +
				     ERR_MSG_UNEXPECTED_APPLET);
			if (block != null) {
			    blocks.addElement(block);
			    block = null;
			}
		    }
		    inApplet = true;
		    tempAttributes = readAttributes(reader);
		    try {
			block = new HtmlAppletBlock(documentBase, tempAttributes);
		    } catch (IllegalArgumentException e) {
			Msg.printMsg(PARSE_WARN_MSG + e.getMessage());
		    }
		}
		else if (name.equalsIgnoreCase("param")) {
		    // param tag
		    tempAttributes = readAttributes(reader);
		    String paramName, paramValue;
		    if (!inApplet) {
			Msg.printMsg(PARSE_WARN_MSG + ERR_MSG_PARAM_OUTSIDE);
		    } else if ((paramName =
				(String) tempAttributes.get("name"))
			       == null)
			Msg.printMsg(PARSE_WARN_MSG + ERR_MSG_NAME_REQ);
		    else {
			paramName = paramName.toLowerCase();
			if ((paramValue =
			     (String) tempAttributes.get("value"))
			    == null) 
			    Msg.printMsg(PARSE_WARN_MSG +
					 ERR_MSG_VALUE_REQ);
			else if (block != null) {
			    if (block.aHashtableOfAStringByAString_.containsKey(paramName))
				Msg.printMsg(PARSE_WARN_MSG +
					     ERR_MSG_ATTRIB_REDEFINED +
					     " [" + paramName + "]");
			    else
				block.aHashtableOfAStringByAString_.put(paramName, paramValue);
			}
		    }
		}
	    }
	}
	// done, clean up and return
	if (inApplet) {
	    Msg.printMsg(PARSE_WARN_MSG + ERR_MSG_UNEXPECTED_EOF);
	    if (block != null) {
		blocks.addElement(block);
	    }
	}
	reader.close();
	return blocks;
    }

    /**
     Used to parse the definition of an applet from the specified url
    */
    public static HtmlAppletBlock[]
	parseAnArrayOfAnHtmlAppletBlock(URL url) throws IOException {
	Vector blocks;
	blocks = HtmlAppletBlock.parseBlocks(url);
	HtmlAppletBlock[] result = new HtmlAppletBlock[blocks.size()];
	for (int i = 0; i < result.length; i++) {
	    result[i] = (HtmlAppletBlock) blocks.elementAt(i);
	}
	return result;
    }

    /** read the tag attributes from the reader */
    private static Hashtable readAttributes(Reader reader) throws IOException {
	String key, value;
	Hashtable attributes = new Hashtable();
	int quoteChar;
	skipWhitespace(reader);
	while (ch >= 0 &&
	       ch != '>') {
	    key = readName(reader);
	    // skip a character that can start neither a name nor a value
	    if (key.length() == 0 && ch != '=') {
		ch = reader.read();
		skipWhitespace(reader);
		continue;
	    }
	    value = "";
	    skipWhitespace(reader);
	    if (ch == '=') {
		quoteChar = -1;    // start WITHOUT quotation marks
		ch = reader.read();
		skipWhitespace(reader);
		if (ch == '\'' || ch == '"') {
		    quoteChar = ch;  // remember the quotation
		    ch = reader.read();
		}
		StringBuffer sb = new StringBuffer();
		if (quoteChar >= 0) {
		    while (ch > 0) {
			if (ch == quoteChar) {
			    ch = reader.read();
			    break;
			}
			sb.append((char) ch);
			ch = reader.read();
		    }
		} else {
		    // value enclosed not in quotes, wind up at space
		    while (ch > 0 &&
			   ch != ' ' &&
			   ch != '\t' &&
			   ch != '\n' &&
			   ch != '\r' &&
			   ch != '>') {
			sb.append((char) ch);
			ch = reader.read();
		    }
		}
		skipWhitespace(reader);
		value = sb.toString();
	    }
	    attributes.put(key.toLowerCase(), value);
	    skipWhitespace(reader);
	} 
	return attributes;
    }

    /** read a name from the reader */
    private static String readName(Reader reader) throws IOException {
	StringBuffer sb = new StringBuffer();
	while ((ch >= 'a' && ch <= 'z') ||
	       (ch >= 'A' && ch <= 'Z') ||
	       (ch >= '0' && ch <= '9') ||
	       ch == '_') {
	    sb.append((char) ch);
	    ch = reader.read();
	} return sb.toString();
    }

    /** skip white space in the reader */
    private static void skipWhitespace(Reader reader) throws IOException {
	while (ch >= 0) {
	    switch (ch) {
	    case ' ':
	    case '\t':
	    case '\r':
	    case '\n':
		ch = reader.read();
		break;
	    default:
		return;
	    }
	}
    }
}
