/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.commons;

public interface Action<T> {

	void handle(T obj);
}
