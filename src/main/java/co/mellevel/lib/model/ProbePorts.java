package co.mellevel.lib.model;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The UDP probe ports of a server, from the server entry's "probes" array (port numbers).
 * A server with probe ports is pinged by PingProber instead of its own ports.
 */
public class ProbePorts implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Random RANDOM = new Random();
    private final List<Integer> ports = new ArrayList<>();

    public void parse(JSONArray probes) {
        ports.clear();
        for (int i = 0; i < probes.length(); i++) {
            int port = probes.optInt(i);
            if (port > 0 && port <= 65535) {
                ports.add(port);
            }
        }
    }

    public boolean isValid() {
        return !ports.isEmpty();
    }

    /**
     * One of the probe ports, picked at random to spread the probes; -1 when there is none.
     */
    public int getPort() {
        if (ports.isEmpty()) {
            return -1;
        }
        return ports.get(RANDOM.nextInt(ports.size()));
    }
}
