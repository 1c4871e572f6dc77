package net.sf.torlevia;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class RemoteRequestProcessor {

    /**
     * Routes this JVM's outbound HTTP and HTTPS through the external proxy the settings name;
     * nothing changes when none is set.
     */
    public static void configureExternalProxy() {
        String host = Configuration.getExternalProxyHost();
        if (Utils.isBlankOrNull(host)) return;
        for (String scheme : new String[] {"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", host);
            System.setProperty(scheme + ".proxyPort", Configuration.getExternalProxyPort());
        }
    }
}
