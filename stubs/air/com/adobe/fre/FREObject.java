package com.adobe.fre;

/**
 * Stand-in for the Adobe AIR runtime class of the same name: one ActionScript value handed to a
 * native function. It holds a plain Java value (Integer, String or Boolean).
 */
public class FREObject {
	private final Object value;

	private FREObject(Object value) {
		this.value = value;
	}

	public static FREObject newObject(int value) {
		return new FREObject(Integer.valueOf(value));
	}

	public static FREObject newObject(String value) {
		return new FREObject(value);
	}

	public static FREObject newObject(boolean value) {
		return new FREObject(Boolean.valueOf(value));
	}

	public int getAsInt() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (!(value instanceof Integer)) {
			throw new FRETypeMismatchException();
		}
		return ((Integer) value).intValue();
	}

	public String getAsString() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (!(value instanceof String)) {
			throw new FRETypeMismatchException();
		}
		return (String) value;
	}

	public Boolean getAsBool() throws FRETypeMismatchException, FREInvalidObjectException,
			FREWrongThreadException, IllegalStateException {
		if (!(value instanceof Boolean)) {
			throw new FRETypeMismatchException();
		}
		return (Boolean) value;
	}
}
