/*
 * The stand-in servers as one program: the stand-in platform and the HTTP servers the app calls,
 * each on the loopback port given to it as the system property NAME.port (0 or unset: any free
 * port). Lines typed on the console go to the platform (see PlatformServer.command), except
 * "yjj {json}", which the YJJ server pushes to its websocket clients.
 * Usage: java -Dplatform.port=7000 ... com.melraro.stubs.server.StandInServers
 */
package com.melraro.stubs.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class StandInServers {
    public final PlatformServer platform = new PlatformServer();
    public final StreamService stream = new StreamService(platform);
    public final RecordService records = new RecordService(platform, stream);
    public final GasServer gas = new GasServer();
    public final YjjServer yjj = new YjjServer();
    public final UpdateServer update = new UpdateServer();
    public final SnapshotService snapshots = new SnapshotService(platform);
    public final FaceServer face = new FaceServer();

    public StandInServers() throws Exception {
        platform.start(port("platform"));
        stream.start(port("stream"));
        gas.start(port("gas"));
        yjj.start(port("yjj"));
        update.start(port("update"));
        face.start(port("face"));
    }

    static int port(String name) {
        return Integer.getInteger(name + ".port", 0);
    }

    public void stop() throws Exception {
        platform.stop();
        stream.stop();
        gas.stop();
        yjj.stop();
        update.stop();
        face.stop();
    }

    public static void main(String[] args) throws Exception {
        StandInServers servers = new StandInServers();
        System.out.println("platform on 127.0.0.1:" + servers.platform.getPort());
        System.out.println("gas on 127.0.0.1:" + servers.gas.getPort() + ", yjj on 127.0.0.1:"
                + servers.yjj.getPort() + ", update on 127.0.0.1:" + servers.update.getPort()
                + ", face on 127.0.0.1:" + servers.face.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = console.readLine()) != null; ) {
            if (line.startsWith("yjj ")) {
                servers.yjj.push(line.substring(4));
                continue;
            }
            System.out.println(servers.platform.command(line));
        }
    }
}
