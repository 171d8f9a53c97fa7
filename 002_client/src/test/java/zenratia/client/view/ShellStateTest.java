/*
 * Checks ShellState.runCommand. A line that starts with a slash once trimmed becomes a server
 * command on the avatar, split on runs of spaces into a name and arguments. Other text goes to the
 * shell as is, and a blank line sends nothing.
 */
package zenratia.client.view;

import com.simsilica.es.EntityId;

import java.util.Arrays;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.RecordingSession;

public class ShellStateTest {

    @Test
    public void slashLinesRunServerCommandsOthersTheShell() {
        RecordingSession session = new RecordingSession();
        ShellState shell = new ShellState();
        shell.session = session;
        shell.avatar = new EntityId(7);

        shell.runCommand("/stop");
        shell.runCommand(" /record  fast now ");
        shell.runCommand("1 + 2");
        shell.runCommand("   ");

        assertEquals(Arrays.asList("command:stop " + new EntityId(7) + " []",
                                   "command:record " + new EntityId(7) + " [fast, now]",
                                   "shell:1 + 2"), session.calls);
    }
}
