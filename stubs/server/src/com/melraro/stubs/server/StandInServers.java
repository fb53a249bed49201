/*
 * The stand-in servers as one program: the stand-in platform and the HTTP servers the app calls,
 * each on the loopback port given to it as the system property NAME.port (0 or unset: any free
 * port). Lines typed on the console go to the platform (see PlatformServer.command).
 * Usage: java -Dplatform.port=7000 ... com.melraro.stubs.server.StandInServers
 */
package com.melraro.stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StandInServers {
    public final PlatformServer platform = new PlatformServer();
    public final StreamService stream = new StreamService(platform);
    public final RecordService records = new RecordService(platform, stream);

    public StandInServers() throws Exception {
        platform.start(port("platform"));
        stream.start(port("stream"));
    }

    static int port(String name) {
        return Integer.getInteger(name + ".port", 0);
    }

    public void stop() throws Exception {
        platform.stop();
        stream.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers();
        System.out.println("platform on 127.0.0.1:" + servers.platform.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            System.out.println(servers.platform.command(line));
        }
    }
}
