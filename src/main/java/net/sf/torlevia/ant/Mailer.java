/*
 * Exposes the util Mailer under the ant package, with four constructors that pass their arguments
 * straight to the matching superclass constructors.
 */
package net.sf.torlevia.ant;

import java.util.Properties;

public class Mailer extends net.sf.torlevia.util.Mailer{

	public Mailer(String host, int port, String userName, String password,
			boolean enableSSL) {
		super(host, port, userName, password, enableSSL);
	}

	public Mailer(String host, int port, String userName, String password) {
		super(host, port, userName, password);
	}

	public Mailer(String host, int port) {
		super(host, port);
	}

	public Mailer(Properties props) {
		super(props);
	}



}
