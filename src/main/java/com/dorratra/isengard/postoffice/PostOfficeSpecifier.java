/*
 * Identifies a post office by the pair of its hub name and its name within that hub, as an
 * immutable value that can serve as a map key and travel between hubs by Java serialization.
 */
package com.dorratra.isengard.postoffice;

import java.io.Serializable;

/** Names a PostOffice: the hub it lives in and its name within the hub. */
public class PostOfficeSpecifier implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fHubName;
	private final String fPostOfficeName;

	public PostOfficeSpecifier(String hubName, String postOfficeName) {
		fHubName = hubName;
		fPostOfficeName = postOfficeName;
	}

	public String getHubName() {
		return fHubName;
	}

	public String getPostOfficeName() {
		return fPostOfficeName;
	}

	public boolean equals(Object o) {
		if (!(o instanceof PostOfficeSpecifier)) return false;
		PostOfficeSpecifier other = (PostOfficeSpecifier) o;
		return fHubName.equals(other.fHubName) && fPostOfficeName.equals(other.fPostOfficeName);
	}

	public int hashCode() {
		// Equal specifiers give equal hashes. For example, hub "a" with office "b" gives 97 * 31 +
		// 98 = 3105. Both names must be non-null, because equals and hashCode dereference each
		// one.
		return fHubName.hashCode() * 31 + fPostOfficeName.hashCode();
	}

	public String toString() {
		return fHubName + ":" + fPostOfficeName;
	}
}
