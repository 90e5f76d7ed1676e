package com.ibm.security.pam;

import java.io.File;
import java.util.Map;

/** The PAM JNI interface.
 * <P>The following is the general approach to interfacing with the PAM architecture:
 * <OL>
 * <LI>Implement a <EM>PamConversation</EM> interface. The <EM>conv(PamConvItem[] items, Object obj)</EM> method
 * will be called after this <EM>PamConversation</EM> is passed to a PAM instance in the <EM>start</EM> method.
 * <LI>Create PAM instances. Each instance can be configured as a separate service (according to the PAM configuration
 * file). Each instance must be assigned its own <EM>PamConversation</EM> instance.
 * <LI>Invoke any of the PAM work methods, e.g. <EM>authenticate</EM> or <EM>chAuthTok</EM>.
 * </OL>
 * 
 * When the PAM work is finished, <EM>end(PamException e)</EM> must be called to tear down the PAM
 * service. In addition, each JNI call should be put into a <EM>try/catch (PamException e)</EM> block.
 */


public class Pam {
	
	public static final String PAM_MODULE_PROPERTY = "com.ibm.security.jaas2pam.module";
	
    /** Invoke a PAM instance's <EM>acctMgmt</EM> method.
     * 
     * @param flags The option flags.
     * @throws PamException PAM error returned.
     */
    public void acctMgmt(int flags) throws PamException {
        if (_started) {
        	// Native return convention: 0 is success, a positive value is a PAM error code, and a
        	// negative value is a failure without a PAM code.
        	int ret = nativeAcctMgmt(_index.getValue(),flags);
        	if (ret < 0) {
        		throw new PamException();
        	}
        	else {
        		if (ret != 0) {
        			throw new PamException(this,ret);
        		}
        	}
        }
        else {
        	// Work methods need a successful start with no end since.
        	throw new IllegalStateException();
        }
    }
    
    /** Authenticate using PAM.
    *
    * @param flags The option flags.
    *
    * @exception PamException Thrown when an error return from pam occurs. 
    */
    public void authenticate(int flags) throws PamException {
    	if (_started) {
    		// Same return convention as acctMgmt.
    		int ret = nativeAuthenticate(_index.getValue(),flags);
    		if (ret < 0) {
    			throw new PamException();
    		}
    		else {
    			if (ret != 0) {
    				throw new PamException(this,ret);
    			}
    		}
    	}
    	else {
    		throw new IllegalStateException();
    	}
    }
    
    

    /** Invoke a PAM instance's <EM>chAuthTok</EM> method.
     * 
     * @param flags The option flags.
     * @throws PamException Thrown when an error return from pam occurs. 
     */
    public void chAuthTok(int flags) throws PamException {
    	if (_started) {
    		int ret = nativeChAuthTok(_index.getValue(),flags);
    		if (ret < 0) {
    			throw new PamException();
    		}
    		else {
    			if (ret != 0) {
    				throw new PamException(this,ret);
    			}
    		}
    	}
    	else {
    		throw new IllegalStateException();
    	}
    }
    
    /** Close a user's PAM session.
     * 
     * @param flags The option flags.
     * @throws PamException Thrown when an error return from pam occurs.  
     */
    public void closeSession(int flags) throws PamException {
        if (_started) {
    		int ret = nativeCloseSession(_index.getValue(),flags);
    		if (ret < 0) {
    			throw new PamException();
    		}
    		else {
    			if (ret != 0) {
    				throw new PamException(this,ret);
    			}
    		}
    	}
    	else {
    		throw new IllegalStateException();
    	}
    }
    
    
    /** Called from the JNI after the PAM conv routine is called.
     * 
     * @param items The array of conversation items, including the PAM header.
     * @return The return from the client's PamConversation.conv method.
     */        
    public int conversationMethod(PamConvItem[] items) {
    	PamDebug.debug("Entering the Java conversation method.");
    	int ret;
    	try {
    		ret = _conversation.conv(items, _userObject);
    		// Kept only when conv returns normally; a thrown PamException leaves the earlier value
    		// in place.
    		_string1 = items[0].getString1();
    	}
    	catch (PamException e) {
    		int errNum = e.getErrNum();
    		// Only positive codes go back to native code; an exception with no code becomes
    		// PAM_CONV_ERR, so a failed conversation never returns 0.
    		ret = (errNum > 0 ? errNum : PamConstants.PAM_CONV_ERR);
    	}
    	PamDebug.debug("Leaving the Java conversation method. Returning: " + ret + ".");
    	return(ret);
    } // end conversationMethod
    
    /** Destroy a PAM instance.  PAM requires that this be called, and the PAM  instance must
     * be restarted in order to be used again.
     * 
     * @param exception The exception that caused the failure, or null if <EM>end</EM> is being called
     * because of successful completion.
     * 
     * @throws PamException If an exception returned by pam after destroying the instance. 
     */
    public void end(PamException exception) throws PamException {
        if (_started) {
        	int errNum = 0;
        	if (exception != null && exception.getErrNum() > 0) {
        		errNum = exception.getErrNum();
        	}
        	PamDebug.debug("Calling nativeEnd with errNum=" + errNum);
        	// errNum stays 0 unless the exception carries a positive PAM code, so a null exception
        	// and one without a code both end the instance as a success.
        	int ret = nativeEnd(_index.getValue(),errNum);
        	PamException pe = null;
        	if (ret != 0) {
        		pe = new PamException(this,ret);
        	}
        	// State is cleared before any exception is thrown, so the instance counts as ended
        	// even when nativeEnd fails, and only start can make it usable again.
        	_index.setValue(-1);
        	_conversation = null;
        	_userObject = null;
        	_started = false;
        	
        	if (pe != null) {
        		throw pe;
        	}
        }
        else {
        	throw new IllegalStateException();
        }
    }
    
    /** Get a human-readable string from a PAM error index. */
    public String getStrError(int errNum) {
    	// Uses the current index, which is -1 before start and after end.
    	return(nativeGetStrError(_index.getValue(),errNum));
    }

    
    /** Initialize the PAM JNI.
     * 
     * @param debug Debugging level. 
     * @param options Options; "libName" names the native library to load.
    */
    public static void init(int debug, Map options) {
        // The static flag is shared by all instances, so later calls ignore new debug levels and
        // options.
        if (!_initialized) {
	    try {
		String pamModule = (String)options.get("libName");
		// Relative library names are resolved against the working directory
		File pamModuleFile = new File(pamModule);
		if (!pamModuleFile.isAbsolute()) {
			// For example, "mod.so" with working directory "/opt/app" becomes "/opt/app/mod.so".
			pamModule = System.getProperty("user.dir") + "/" + pamModule;
		}
	    // A load failure is printed to stderr and not rethrown; nativeInitPam below is still
	    // called.
	    System.load(pamModule);
	    } catch (Throwable t) {
	    	System.err.println("Could not load the pam module as specified by the libName in the jaas configuration file");
	    	t.printStackTrace();
	    }
	    
            PamDebug.setDebug(debug);
            Pam.nativeInitPam();
            PamDebug.debug("Pam initialized.");
            // Set only after nativeInitPam returns, so if native init throws, a later init call
            // runs again.
            _initialized = true;
        }
    }
    
    /** Start a PAM instance.
     * 
     * @param serviceName The PAM service name.
     * @param userName The user name.
     * @param conversation The PamConversation callback.
     * @param obj A Java object to be passed into the 2nd parameter of the PamConversation.conv() method.
     * @throws PamException Thrown when an error return from pam occurs.
     */ 
    public void start( String serviceName, 
                String userName, 
                PamConversation conversation, 
                Object obj)
            throws PamException {
        // All three arguments are required; obj may be null.
        if ((serviceName != null)&&(userName != null)&&(conversation != null)) {
        	// Stored before nativeStart and left in place if it fails, while _started stays false.
        	_conversation = conversation;
        	_userObject = obj;
        	// nativeStart writes the new instance's handle into _index.
        	int ret = nativeStart(serviceName,userName,_index);
        	if (ret == 0) {
        		PamDebug.debug("Pam instance #" + _index.getValue() + " started.");
        		_started = true;
        	}
        	else if (ret < 0) {
        		throw new PamException();
        	}
        	else {
        		throw new PamException(this,ret);
        	}
        }
        else {
            throw new IllegalArgumentException();
        }
    }
    
    
    /** Open a user's PAM session.
     * 
     * @param flags The option flags.
     * @throws PamException Thrown when an error return from pam occurs.
     */
    
    public void openSession(int flags) throws PamException {
        if (_started) {
    		int ret = nativeOpenSession(_index.getValue(),flags);
    		if (ret < 0) {
    			throw new PamException();
    		}
    		else {
    			if (ret != 0) {
    				throw new PamException(this,ret);
    			}
    		}
    	}
    	else {
    		throw new IllegalStateException();
    	}
    }
    
    /**
     * Returns the first item's string from the last conversation that finished without a
     * PamException; null before any.
     */
    public String getString1() {
    	return(_string1);
    }

    protected PamConversation _conversation;
    
    
    
    /**
     * -1 means no native instance; nativeStart sets it and end resets it.
     */
    protected PamDataIndex _index = new PamDataIndex(-1);
    
    protected static boolean _initialized = false;
    
    
    protected boolean _started = false;
    
    

    protected Object _userObject;
    
    private String _string1;
    

    // Native methods ///////////////////////////////////////////
    
    public static native void nativeInitPam();
    
    
    public native int nativeAuthenticate(int index, int flags);
    
    
    public native int nativeAcctMgmt(int index, int flags);
    public native int nativeChAuthTok(int index, int flags);
    public native int nativeEnd(int index, int errNum);
    public native String nativeGetStrError(int index, int errNum);
    public native int nativeOpenSession(int index, int flags);
    public native int nativeCloseSession(int index, int flags);
    public native int
        nativeStart(String serviceName, String userName, PamDataIndex index);
    
    
 // End native methods ///////////////////////////////////////
    
}
