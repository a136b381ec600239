/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.util;

import java.io.Serializable;
import java.util.UUID;

public final class Id implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String value;

	public Id(String id) {
		String s = id.trim();
		if (!s.startsWith("{"))
			s = "{" + s + "}";
		UUID.fromString(s.substring(1, s.length() - 1));
		this.value = s.toUpperCase();
	}

	public static Id createId() {
		return new Id(UUID.randomUUID().toString());
	}

	public boolean equals(Object o) {
		return o instanceof Id && ((Id) o).value.equals(value);
	}

	public int hashCode() {
		return value.hashCode();
	}

	public String toString() {
		return value;
	}
}
