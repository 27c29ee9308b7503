import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.management.ObjectName;
import javax.management.QueryExp;

/**
 * SonicMfContainerTool.java
 *
 * "Container" werden als Agent-JMX-ObjectNames angesprochen:
 *   <MfDomainName>.<AgentContainerName>:ID=AGENT
 * und der Restart laeuft ueber Agent.restart() (MFProxyFactory-Proxy).
 *
 * Was das Tool tut:
 * - connect (JMSConnectorClient/JMSConnectorAddress)
 * - ping: Agenten zaehlen
 * - list: Container auflisten
 * - restart: Agent-ObjectName finden -> createAgentProxy -> restart()
 *
 * Exit-Code: 0 OK, 2 ERROR
 */
public final class SonicMfContainerTool {

    /**
     * Einstiegspunkt des Tools.
     *
     * Ablauf:
     * 1) Argumente parsen
     * 2) JMX verbinden
     * 3) ping/list/restart ausfuehren
     * 4) sauber trennen
     */
    public static void main(String[] argv) {
        /*
         * Wir wrappen den Main-Flow breit ab, damit du niemals "stille" Fehler bekommst.
         * Jeder Fehler wird als ERROR: ... mit Root-Cause ausgegeben.
         */
        try {
            Args a = Args.parse(argv);
            if (a.command == null) {
                fail("Usage: SonicMfContainerTool ping|list|restart --domain D --url U --user U [--password P] [--container C] [--timeout SEC]");
                return;
            }
            if (isBlank(a.domain) || isBlank(a.url) || isBlank(a.user)) {
                fail("domain, url und user sind Pflicht.");
                return;
            }
            if ("restart".equals(a.command) && isBlank(a.container)) {
                fail("restart erfordert --container.");
                return;
            }

            /*
             * --timeout in Millisekunden umrechnen, mindestens aber 5 Sekunden.
             */
            long timeoutMs = Math.max(5000L, a.timeoutSec * 1000L);
            // Example: the default 120 gives 120000 ms; 3, 0 or a negative value gives 5000 ms.
            Object jmx = connect(a.url, a.user, a.password, timeoutMs);

            try {
                if ("ping".equals(a.command)) {
                    ping(jmx, a.domain);
                } else if ("list".equals(a.command)) {
                    list(jmx, a.domain);
                } else if ("restart".equals(a.command)) {
                    restart(jmx, a.domain, a.container);
                } else {
                    // fail() exits the JVM at once, so the finally block's disconnect does not run
                    // on this path.
                    fail("Unbekannter Befehl: " + a.command);
                }
            } finally {
                /*
                 * Disconnect, damit keine JMX-Verbindung offen bleibt. Fehler dabei werden ignoriert.
                 */
                try { jmx.getClass().getMethod("disconnect").invoke(jmx); } catch (Exception ignore) {}
            }

        } catch (Throwable t) {
            /*
             * Root-Cause zeigen.
             */
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            // Reflective calls wrap failures in InvocationTargetException, so walking to the
            // innermost cause shows the real error; the self-reference check stops the loop on a
            // cause that points to itself.
            fail(root.getClass().getName() + ": " + root.getMessage());
        }
    }

    /**
     * Verbindet sich ueber JMSConnectorClient mit dem MF-Domain Service.
     * Per Reflection, der Timeout-Parameter wird passend zu int/long/Integer/Long geliefert.
     */
    private static Object connect(String url, String user, String password, long timeoutMs) throws Exception {
        Hashtable h = new Hashtable();
        h.put("ConnectionURLs", url);
        h.put("DefaultUser", user);
        // Hashtable rejects null values, so a missing password is sent as an empty string; url and
        // user were already checked as non-blank in main.
        h.put("DefaultPassword", password == null ? "" : password);

        Class addrCls = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorAddress");
        Object addr = addrCls.getConstructor(Hashtable.class).newInstance(h);

        Class clientCls = Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient");
        Object client = clientCls.getConstructor().newInstance();

        /*
         * Wir suchen auf dem Client eine "connect"-Methode mit genau 2 Parametern,
         * also connect(addr, timeout).
         */
        Method connect = null;
        Method[] ms = clientCls.getMethods();
        for (int i=0; i<ms.length; i++) {
            Method m = ms[i];
            // getMethods() returns methods in no fixed order, so with several two-argument connect
            // overloads the choice is not fixed.
            if (!"connect".equals(m.getName())) continue;
            if (m.getParameterTypes().length != 2) continue;
            connect = m;
            break;
        }
        if (connect == null) {
            fail("JMSConnectorClient.connect(address, timeout) nicht gefunden.");
            return null;
        }

        /*
         * Timeout passend zum Parametertyp liefern: int, long, Integer, Long.
         */
        Class[] pt = connect.getParameterTypes();
        Object timeoutArg;
        if (pt[1] == long.class || pt[1] == Long.class) {
            timeoutArg = Long.valueOf(timeoutMs);
        } else if (pt[1] == int.class || pt[1] == Integer.class) {
            // Clamps before the int cast so a large long cannot wrap to a negative timeout.
            timeoutArg = Integer.valueOf((int)Math.min(Integer.MAX_VALUE, timeoutMs));
        } else {
            // If the second parameter takes no Long, invoke throws and the outer catch reports it.
            timeoutArg = Long.valueOf(timeoutMs);
        }

        connect.invoke(client, new Object[]{addr, timeoutArg});
        System.out.println("INFO:Connected url=" + url + " user=" + user);
        return client;
    }

    /**
     * Ping zaehlt alle Agent-ObjectNames der Form "<domain>.<container>:ID=AGENT".
     */
    private static void ping(Object client, String domain) throws Exception {
        Set names = queryAgents(client);
        int agents=0;
        if (names != null) {
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ObjectName n = (ObjectName)it.next();
                String container = extractContainer(n, domain);
                if (container != null) agents++;
            }
        }
        System.out.println("OK:MfApiPing domain=" + domain + " agents=" + agents);
    }

    /**
     * List nutzt denselben Query wie ping, aber gibt Container aus.
     */
    private static void list(Object client, String domain) throws Exception {
        Set names = queryAgents(client);
        int count=0;
        if (names != null) {
            Iterator it = names.iterator();
            while (it.hasNext()) {
                ObjectName n = (ObjectName)it.next();
                String container = extractContainer(n, domain);
                if (container != null) {
                    System.out.println(container);
                    count++;
                }
            }
        }
        // An empty result still ends with OK and exit code 0.
        if (count == 0) System.out.println("WARN:KeineAgentContainer Domain=" + domain);
        System.out.println("OK:List count=" + count);
    }

    /**
     * Restart:
     * 1) container normalisieren (ggf. Domain.Container)
     * 2) ObjectName finden
     * 3) Agent-Proxy erstellen
     * 4) agent.restart() aufrufen
     */
    private static void restart(Object client, String domain, String containerIn) throws Exception {
        // Only the text after the first dot is kept: "Dom.C1" gives "C1", "A.B.C" gives "B.C",
        // "C1." stays "C1."; the part before the dot is not checked against --domain.
        String c = shortContainer(containerIn);
        ObjectName agentOn = resolveAgentObjectName(client, domain, c);
        System.out.println("INFO:ObjectName=" + agentOn);

        /*
         * Proxy ueber MFProxyFactory. Wir casten nicht auf eine Sonic-Typklasse,
         * sondern rufen restart() reflektiv auf.
         */
        Class factoryCls = Class.forName("com.sonicsw.mf.mgmtapi.runtime.MFProxyFactory");
        Method createAgentProxy = factoryCls.getMethod("createAgentProxy",
                new Class[]{ Class.forName("com.sonicsw.mf.jmx.client.JMSConnectorClient"), ObjectName.class });

        // createAgentProxy is static, hence the null receiver.
        Object agentProxy = createAgentProxy.invoke(null, new Object[]{ client, agentOn });

        /*
         * State vor dem Restart ausgeben, falls verfuegbar.
         */
        String stateBefore = safeState(agentProxy);
        System.out.println("INFO:StateBefore=" + stateBefore);

        Method restart = agentProxy.getClass().getMethod("restart");
        // The OK line below only reports that this call returned.
        restart.invoke(agentProxy);

        System.out.println("OK:RestartInvoked container=" + c + " domain=" + domain + " stateBefore=" + stateBefore);
    }

    /**
     * Standard Query: jeden AGENT aus jeder Domain holen.
     * Im Anschluss filtern wir nach unserer Ziel-Domain.
     */
    private static Set queryAgents(Object client) throws Exception {
        // Without ",*" this pattern matches only names whose key list is exactly ID=AGENT, in any
        // domain; extractContainer narrows the result to one domain later.
        ObjectName pattern = new ObjectName("*:ID=AGENT");
        Method m = client.getClass().getMethod("queryNames", new Class[]{ ObjectName.class, QueryExp.class });
        return (Set)m.invoke(client, new Object[]{ pattern, null });
    }

    /**
     * Wir versuchen zuerst den "erwarteten" ObjectName:
     *   <domain>.<containerShort>:ID=AGENT
     *
     * Wenn das nicht matcht, scannen wir alle AGENT-Beans und matchen den
     * Container-Teil case-insensitiv.
     */
    private static ObjectName resolveAgentObjectName(Object client, String domain, String containerShort) throws Exception {
        // A container containing '*' or '?' turns this into a pattern, and the lookup below then takes
        // whichever match the set yields first.
        ObjectName exact = new ObjectName(domain + "." + containerShort + ":ID=AGENT");

        Method queryNames = client.getClass().getMethod("queryNames", new Class[]{ ObjectName.class, QueryExp.class });
        Set q = (Set)queryNames.invoke(client, new Object[]{ exact, null });
        if (q != null && !q.isEmpty()) return (ObjectName)q.iterator().next();

        // If neither lookup finds the agent, the exact name is returned anyway, so its existence
        // is never verified here.
        Set all = queryAgents(client);
        if (all != null) {
            Iterator it = all.iterator();
            while (it.hasNext()) {
                ObjectName n = (ObjectName)it.next();
                String container = extractContainer(n, domain);
                if (container != null && container.equalsIgnoreCase(containerShort)) return n;
            }
        }

        /*
         * Fallback: Wir geben trotzdem exact zurueck.
         */
        return exact;
    }

    /**
     * Extrahiert den Container-Namen aus einem ObjectName vom Typ:
     *   "<domain>.<container>:ID=AGENT"
     */
    private static String extractContainer(ObjectName n, String domain) {
        if (n == null || isBlank(domain)) return null;
        String d = n.getDomain();
        if (d == null) return null;

        String prefix = domain + ".";
        // The prefix match ignores case and keeps everything after the first "domain." part, e.g.
        // domain "Dom" and name domain "dom.C1.x" give "C1.x"; a name domain of exactly "Dom."
        // gives "" and is still counted.
        if (d.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return d.substring(prefix.length());
        }
        return null;
    }

    /**
     * shortContainer():
     * Erlaubt sowohl "ContainerName" als auch "DomainName.ContainerName".
     * Beispiel: "DomainName.ContainerName" -> "ContainerName"
     */
    private static String shortContainer(String containerIn) {
        if (containerIn == null) return "";
        int p = containerIn.indexOf('.');
        if (p >= 0 && p < containerIn.length()-1) return containerIn.substring(p+1);
        return containerIn;
    }

    /**
     * Liest "StateString" vom Agent, falls vorhanden.
     * Wenn die Methode fehlt oder fehlschlaegt, geben wir "?" zurueck statt zu crashen.
     */
    private static String safeState(Object agentProxy) {
        try {
            Method m = agentProxy.getClass().getMethod("getStateString");
            Object v = m.invoke(agentProxy);
            return (v == null) ? "?" : String.valueOf(v);
        } catch (Throwable ignore) {
            return "?";
        }
    }

    /**
     * Standard-Fehlerformat: ERROR:... auf stderr, dann Exit-Code 2.
     */
    private static void fail(String msg) {
        System.err.println("ERROR:" + msg);
        // Exit code 2 marks every error; the return after each fail() call only satisfies the
        // compiler.
        System.exit(2);
    }

    private static boolean isBlank(String s) { return s == null || s.trim().length()==0; }

    /**
     * Minimaler CLI-Parser, bewusst simpel gehalten.
     */
    private static final class Args {
        String command;
        String domain;
        String url;
        String user;
        String password;
        String container;
        int timeoutSec=120;

        static Args parse(String[] argv) {
            Args a = new Args();
            if (argv == null || argv.length==0) return a;

            // Lowercased, so "PING" and "ping" both work.
            a.command = argv[0].toLowerCase();

            for (int i=1; i<argv.length; i++) {
                String k = argv[i];
                // Tokens not starting with "--" are skipped, and a trailing flag without a value
                // is ignored. An unknown flag still consumes the next token, and a value starting
                // with "--" is taken as a value, e.g. "--user --password" sets user to
                // "--password".
                if (!k.startsWith("--")) continue;
                if (i+1>=argv.length) continue;
                String v = argv[++i];

                if ("--domain".equals(k)) a.domain=v;
                else if ("--url".equals(k)) a.url=v;
                else if ("--user".equals(k)) a.user=v;
                else if ("--password".equals(k)) a.password=v;
                else if ("--container".equals(k)) a.container=v;
                else if ("--timeout".equals(k)) { try { a.timeoutSec=Integer.parseInt(v);} catch(Exception e) { fail("--timeout erwartet ganze Sekunden: " + v); } }
            }

            /*
             * Optional: Passwort aus ENV lesen.
             * Priorität: explizit gesetzt auf --password gewinnt.
             */
            if (isBlank(a.password)) {
                // The environment value is used only when --password is missing or blank, so a
                // blank --password is replaced too.
                String envPw = System.getenv("ESB_SONIC_PASSWORD");
                if (!isBlank(envPw)) a.password = envPw;
            }

            return a;
        }
    }
}
