package com.ibm.security.pam;

/** A failed PAM call.
 * <P>It carries the PAM error code, or 0 for a failure that has none.
 */
public class PamException extends Exception {

	/** A failure with no PAM code. */
	public PamException() {
		_errNum = 0;
	}

	/** A PAM error; the message is PAM's text for the code.
	 *
	 * @param pam The PAM instance that failed.
	 * @param errNum The PAM error code.
	 */
	public PamException(Pam pam, int errNum) {
		super(pam.getStrError(errNum));
		_errNum = errNum;
	}

	/** The PAM error code, or 0 for none. */
	public int getErrNum() {
		return(_errNum);
	}

	private int _errNum;
}
