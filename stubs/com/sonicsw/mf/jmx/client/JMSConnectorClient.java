/*
 * Stand-in fuer den JMX-Connector-Client der Management-Client-Bibliothek: verbindet sich
 * ueber das JMX-RMI-Connector-Protokoll des JDK mit dem Stand-in-Domain-Manager
 * (DomainManagerStandIn) unter tcp://HOST:PORT.
 */
package com.sonicsw.mf.jmx.client;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JMSConnectorClient {

    private JMXConnector connector;

    /**
     * Verbindet mit dem Server aus "ConnectionURLs" (tcp://HOST:PORT) und meldet sich mit
     * DefaultUser/DefaultPassword an; wartet hoechstens timeout Millisekunden.
     */
    public void connect(JMSConnectorAddress address, long timeout) throws Exception {
        String hostPort = String.valueOf(address.properties.get("ConnectionURLs")).replaceFirst("^tcp://", "");
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + hostPort + "/jmxrmi");
        Map<String, Object> env = new HashMap<>();
        env.put(JMXConnector.CREDENTIALS, new String[]{
                (String) address.properties.get("DefaultUser"), (String) address.properties.get("DefaultPassword") });

        FutureTask<JMXConnector> task = new FutureTask<>(() -> JMXConnectorFactory.connect(url, env));
        Thread t = new Thread(task, "jmx-connect");
        t.setDaemon(true);
        t.start();
        connector = task.get(timeout, TimeUnit.MILLISECONDS);
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws IOException {
        return getMBeanServerConnection().queryNames(name, query);
    }

    /** Verbindung fuer MFProxyFactory. */
    public MBeanServerConnection getMBeanServerConnection() throws IOException {
        return connector.getMBeanServerConnection();
    }

    public void disconnect() throws IOException {
        if (connector != null) connector.close();
    }
}
