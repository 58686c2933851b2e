// Stand-in for the Paper server: runs the server from the command line, reading console lines from stdin.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: java -jar standin-server-1.0.0-all.jar <serverDir> [pluginJarOrDir ...]");
            System.exit(2);
        }
        List<File> plugins = new ArrayList<>();
        for (int i = 1; i < args.length; i++) plugins.add(new File(args[i]));
        StandInServer server = StandInServer.start(new File(args[0]), plugins);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = in.readLine()) != null) server.run(line);
        server.stop();
        System.exit(0);
    }
}
