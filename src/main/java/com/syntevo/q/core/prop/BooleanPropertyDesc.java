package com.syntevo.q.core.prop;

/**
 * A boolean option whose key and default come from the {@link QPropDescB} on its superclass. The
 * system property of that key, when set, overrides the default.
 */
public class BooleanPropertyDesc {

	protected BooleanPropertyDesc() {
	}

	public boolean getValue() {
		QPropDescB desc = getClass().getAnnotatedSuperclass().getAnnotation(QPropDescB.class);
		String value = System.getProperty(desc.key());
		return value != null ? Boolean.parseBoolean(value) : desc.def();
	}
}
