/*
 * Stand-in fuer den Domain-Manager der Management-Domain (der echte Server steuert Container
 * auf anderen Rechnern und wird nicht nachgebaut). Bietet auf Loopback einen JMX-RMI-Connector
 * mit je einem Agenten DOMAIN.CONTAINER:ID=AGENT pro genanntem Container an.
 *
 * Start: java -cp target/classes:target/test-classes DomainManagerStandIn PORT DOMAIN USER PASSWORD CONTAINER...
 * Ein CONTAINER mit Punkt (z.B. Other.c3) gehoert zu einer anderen Domain und wird so uebernommen.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.security.auth.Subject;

import com.sonicsw.mf.mgmtapi.runtime.IAgentProxy;

public final class DomainManagerStandIn {

    public static void main(String[] argv) throws Exception {
        if (argv.length < 5) {
            System.err.println("ERROR:Usage: DomainManagerStandIn PORT DOMAIN USER PASSWORD CONTAINER...");
            System.exit(2);
        }
        int port = Integer.parseInt(argv[0]);
        String user = argv[2];
        String password = argv[3];

        MBeanServer mbs = MBeanServerFactory.newMBeanServer();
        for (int i = 4; i < argv.length; i++) {
            String name = argv[i].indexOf('.') >= 0 ? argv[i] : argv[1] + "." + argv[i];
            mbs.registerMBean(new StandardMBean(new Agent(name), IAgentProxy.class), new ObjectName(name + ":ID=AGENT"));
        }

        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        LocateRegistry.createRegistry(port, null, loopback);

        Map<String, Object> env = new HashMap<>();
        env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
        env.put(JMXConnectorServer.AUTHENTICATOR, (JMXAuthenticator) credentials -> {
            String[] c = credentials instanceof String[] ? (String[]) credentials : new String[0];
            if (c.length != 2 || !user.equals(c[0]) || !password.equals(c[1])) {
                throw new SecurityException("Anmeldung abgelehnt fuer user=" + (c.length > 0 ? c[0] : ""));
            }
            return new Subject();
        });
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi");
        JMXConnectorServerFactory.newJMXConnectorServer(url, env, mbs).start();

        System.out.println("INFO:Ready url=tcp://127.0.0.1:" + port + " agents=" + (argv.length - 4));
        Thread.currentThread().join();
    }

    /** Ein Container-Agent: meldet seinen Zustand und gibt jeden Restart auf stdout aus. */
    private static final class Agent implements IAgentProxy {
        private final String name;

        Agent(String name) { this.name = name; }

        public String getStateString() { return "Online"; }

        public void restart() { System.out.println("restart " + name); }
    }
}
