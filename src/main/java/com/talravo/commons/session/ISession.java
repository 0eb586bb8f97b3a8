/*
 * A session that can be closed; SSHSession implements disconnect for its connection.
 */
package com.talravo.commons.session;

public interface ISession {
	void disconnect();
}
