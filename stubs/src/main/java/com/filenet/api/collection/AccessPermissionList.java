/* Stand-in for the content engine's Java API: only the members this project calls. */
package com.filenet.api.collection;

import java.util.List;

public interface AccessPermissionList extends List<Object> {
}
