/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.queries;

public class CfgFolderQuery extends CfgQuery {

	private static final long serialVersionUID = 1L;
}
