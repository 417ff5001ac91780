/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.commons.protocol;

import java.net.URI;

public class Endpoint {

	private final URI uri;

	public Endpoint(URI uri) {
		this.uri = uri;
	}

	public URI getUri() {
		return uri;
	}
}
