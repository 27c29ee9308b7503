/*
 * Stand-in fuer die Adresse des Management-Client-Connectors (die echte Client-Bibliothek
 * gibt es in keiner Registry). Haelt ConnectionURLs, DefaultUser und DefaultPassword.
 */
package com.sonicsw.mf.jmx.client;

import java.util.Hashtable;

public class JMSConnectorAddress {

    final Hashtable properties;

    public JMSConnectorAddress(Hashtable properties) {
        this.properties = properties;
    }
}
