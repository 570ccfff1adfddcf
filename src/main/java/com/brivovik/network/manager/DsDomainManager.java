package com.brivovik.network.manager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the host names and the port of the directory service, which names the component each
 * request goes to.
 */
public class DsDomainManager {

    private static final DsDomainManager manager = new DsDomainManager();

    private final List<String> dsDomains = new ArrayList<>();
    private int dsPortNo;

    public static DsDomainManager getManager() {
        return manager;
    }

    public synchronized void addDsDomain(String domain) {
        if (!dsDomains.contains(domain)) {
            dsDomains.add(domain);
        }
    }

    /**
     * @return the directory service host in use, the first one added
     */
    public synchronized String myDomain() {
        return dsDomains.isEmpty() ? null : dsDomains.get(0);
    }

    public void setDsPortNo(int port) {
        dsPortNo = port;
    }

    public int getDsPortNo() {
        return dsPortNo;
    }
}
