package com.ibm.security.pam;

/** One PAM message and its response. */
public class PamConvItem {

	/**
	 * @param style PAM's msg_style, such as <EM>PamConstants.PAM_PROMPT_ECHO_OFF</EM>.
	 * @param string1 The message's text.
	 */
	public PamConvItem(int style, String string1) {
		_style = style;
		_string1 = string1;
	}

	/** PAM's msg_style. */
	public int getStyle() {
		return(_style);
	}

	/** The message's text. */
	public String getString1() {
		return(_string1);
	}

	/** The response; null for none. */
	public String getString2() {
		return(_string2);
	}

	/** Set the response. */
	public void setString2(String string2) {
		_string2 = string2;
	}

	private int _style;

	private String _string1;

	private String _string2;
}
