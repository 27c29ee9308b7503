/*
 * Stand-in fuer die Agent-Schnittstelle der Management-API: was das Tool an einem
 * Container-Agenten aufruft. Der Stand-in-Domain-Manager registriert seine Agenten darunter.
 */
package com.sonicsw.mf.mgmtapi.runtime;

public interface IAgentProxy {

    String getStateString();

    void restart();
}
