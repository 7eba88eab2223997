/*
 * Reads the kernel's per-process status text and the socket tables under /proc. Each socket's
 * remote endpoint is grouped under the user id that owns it. A status file that can't be read
 * gives null, and a socket table that can't be read is skipped, so the map may cover only some
 * tables.
 */
package com.obdator.engine.util;

import org.json.JSONArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

/**
 * Process and network details read from /proc.
 */
public final class ProcessDumps {

    /**
     * Covers TCP and UDP over both IPv4 and IPv6; IPv6 remotes are written with a longer hex
     * address, so one uid's list can mix both widths.
     */
    private static final String[] NET_TABLES = { "/proc/net/tcp", "/proc/net/tcp6", "/proc/net/udp", "/proc/net/udp6" };

    private ProcessDumps() {
    }

    /**
     * @return the /proc status of the process, or null when it can't be read
     */
    public static String dumpProcess(int pid) {
        try {
            return new String(Files.readAllBytes(new File("/proc/" + pid + "/status").toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the remote endpoints (hex address:port as in /proc/net) of the open sockets, by user id
     */
    public static HashMap<Integer, JSONArray> getNetworkFlows() {
        HashMap<Integer, JSONArray> flows = new HashMap<>();
        for (String table : NET_TABLES) {
            List<String> lines;
            try {
                lines = Files.readAllLines(new File(table).toPath(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                continue;
            }
            // Columns: sl local_address rem_address st tx_queue:rx_queue tr:tm->when retrnsmt uid ...
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] cols = line.trim().split("\\s+");
                // An all-zero remote endpoint (an unconnected or listening socket) is left out,
                // and a row with eight or fewer columns has no uid column to read.
                if (cols.length > 7 && !cols[2].matches("0+:0+")) {
                    // Only the file reads are guarded, so a non-numeric uid column makes parseInt
                    // throw NumberFormatException out of the whole call.
                    int uid = Integer.parseInt(cols[7]);
                    if (!flows.containsKey(uid)) {
                        flows.put(uid, new JSONArray());
                    }
                    // Nothing removes duplicates, so the same endpoint can appear several times
                    // under one uid.
                    flows.get(uid).put(cols[2]);
                }
            }
        }
        return flows;
    }
}
