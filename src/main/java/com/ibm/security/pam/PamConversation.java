package com.ibm.security.pam;

/** The caller's side of a PAM conversation. */
public interface PamConversation {

	/** Answer PAM's messages.
	 *
	 * @param items One item per PAM message, in PAM's order; set the response of each prompt with
	 * <EM>setString2</EM>.
	 * @param obj The object that was given to <EM>Pam.start</EM>.
	 * @return 0 for success, else a PAM error code.
	 * @throws PamException The conversation failed.
	 */
	int conv(PamConvItem[] items, Object obj) throws PamException;
}
