/*
 * Stand-in for the game, which is a host program that is not here: the stand-in server packs this
 * class as the client jar. Like a game, it writes much to its console first; then it writes what it
 * was started with into game-run.txt in its working directory, and exits. The published patch
 * changes the text of its first line.
 */
package standin;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class Game {
    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 2000; i++) {
            System.out.println("[Render thread/INFO]: Loaded stand-in resource " + i);
        }
        Files.write(Path.of("game-run.txt"), List.of(
                "state " + state(),
                "args " + String.join(" ", args),
                "jvm " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()),
                "classpath " + System.getProperty("java.class.path")));
    }

    static String state() {
        return "unpatched";
    }
}
