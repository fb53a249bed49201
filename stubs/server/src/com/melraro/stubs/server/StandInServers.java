/*
 * The stand-in servers as one program: the stand-in platform (and the HTTP servers the app calls),
 * each on the loopback port given to it, 0 for any free one. Lines typed on the console go to the
 * platform (see PlatformServer.command). Usage: StandInServers [platformPort]
 */
package com.melraro.stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StandInServers {
    public final PlatformServer platform;

    public StandInServers(int platformPort) throws Exception {
        platform = new PlatformServer();
        platform.start(platformPort);
    }

    public void stop() throws Exception {
        platform.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("platform on 127.0.0.1:" + servers.platform.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            System.out.println(servers.platform.command(line));
        }
    }
}
