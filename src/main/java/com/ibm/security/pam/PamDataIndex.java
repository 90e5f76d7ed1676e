package com.ibm.security.pam;

/** The handle of a native PAM instance; -1 for none. */
public class PamDataIndex {

	public PamDataIndex(int value) {
		_value = value;
	}

	public int getValue() {
		return(_value);
	}

	/** Called by the native start with the new instance's handle. */
	public void setValue(int value) {
		_value = value;
	}

	private int _value;
}
