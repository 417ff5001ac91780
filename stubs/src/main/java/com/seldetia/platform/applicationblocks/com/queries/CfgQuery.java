/* Stand-in for the platform SDK, which no registry serves: written from its callers in this project. */
package com.seldetia.platform.applicationblocks.com.queries;

import com.seldetia.platform.commons.protocol.Message;

/**
 * A query for one configuration object; the server answers by the query's class name and the
 * attributes set here.
 */
public class CfgQuery extends Message {

	private static final long serialVersionUID = 1L;

	protected CfgQuery() {
		super(0, null);
	}

	public void setName(String name) {
		setMessageAttribute("name", name);
	}

	public void setDbid(int dbid) {
		setMessageAttribute("dbid", dbid);
	}

	public void setEmployeeId(String employeeId) {
		setMessageAttribute("employee_id", employeeId);
	}

	public void setTenantDbid(int tenantDbid) {
		setMessageAttribute("tenant_dbid", tenantDbid);
	}
}
