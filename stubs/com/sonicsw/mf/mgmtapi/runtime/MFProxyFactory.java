/*
 * Stand-in fuer die Proxy-Fabrik der Management-API: liefert einen Agent-Proxy, der
 * StateString liest und restart ueber die JMX-Verbindung des Clients aufruft.
 */
package com.sonicsw.mf.mgmtapi.runtime;

import java.io.IOException;

import javax.management.JMX;
import javax.management.ObjectName;

import com.sonicsw.mf.jmx.client.JMSConnectorClient;

public final class MFProxyFactory {

    private MFProxyFactory() {}

    public static IAgentProxy createAgentProxy(JMSConnectorClient client, ObjectName agentName) throws IOException {
        return JMX.newMBeanProxy(client.getMBeanServerConnection(), agentName, IAgentProxy.class);
    }
}
