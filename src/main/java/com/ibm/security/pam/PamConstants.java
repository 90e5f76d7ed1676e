package com.ibm.security.pam;

/** The Linux-PAM values that are used. */
public class PamConstants {

	/** A conversation failure. */
	public static final int PAM_CONV_ERR = 19;

	/** A prompt whose answer is not echoed, such as a password. */
	public static final int PAM_PROMPT_ECHO_OFF = 1;

	/** A prompt whose answer is echoed. */
	public static final int PAM_PROMPT_ECHO_ON = 2;
}
