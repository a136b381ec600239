/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.query;

public class SearchSQL {
	private final String sql;

	public SearchSQL(String sql) {
		this.sql = sql;
	}

	public String toString() {
		return sql;
	}
}
