/*
 * Exercises the scripting shell and the command registry. The first test makes a child shell of a
 * ShellService's root shell, sends each printed result to the out list and checks those lines in
 * order, ending with an error line. The second registers a lambda command in a CommandSystem and
 * checks that execute returns whether the name was registered.
 */
package zenratia.shell;

import java.util.*;

import org.junit.Test;
import static org.junit.Assert.*;

import com.simsilica.es.EntityId;

import zenratia.cmd.*;

public class CommandShellTest {

    /**
     * Gathers every line printed, in order; JUnit makes a new instance per test, so each test
     * starts with an empty list.
     */
    private List<String> out = new ArrayList<>();

    @Test
    public void testResultsVariablesAndErrors() {
        ShellService service = new ShellService();
        service.getRootShell().put("greeting", "hello");
        CommandShell shell = service.createChildShell(new EntityId(7));
        shell.setOutput(out::add);
        shell.put("avatar", new EntityId(7));

        shell.execute("1 + 2");
        // The root's variables are defaults for the child
        shell.execute("greeting + ' ' + avatar.id");
        // Variables kept across lines, and a null result prints nothing
        shell.execute("x = 40; null");
        shell.execute("x + 2");
        // Replacing the variable map keeps what was already set
        Map<String, Object> vars = new HashMap<>();
        vars.put("selectedType", 5);
        shell.setVariables(vars);
        shell.execute("selectedType + x");
        shell.execute("avatar.id");
        shell.execute("noSuchThing.foo()");

        // Five results and one error: the null result of 'x = 40; null' adds no line, and 45 is
        // selectedType 5 plus the kept x of 40.
        assertEquals(Arrays.asList("3", "hello 7", "42", "45", "7"), out.subList(0, 5));
        assertEquals(6, out.size());
        assertTrue(out.get(5), out.get(5).startsWith("Error:") && out.get(5).contains("noSuchThing"));
        // The root does not see the child's variables
        assertFalse(service.getRootShell().has("x"));
    }

    @Test
    public void testCommands() {
        CommandSystem<List<String>, String> cmds = new CommandSystem<>();
        cmds.registerCommand("echo", (ctx, cmd, subject, parms) -> ctx.getSource().add(cmd + ":" + subject + ":" + parms.length));
        Context<List<String>> ctx = new Context<>(out);

        // The two values after the subject make parms.length 2, so the command adds echo:me:2.
        assertTrue(cmds.execute(ctx, "echo", "me", 1, 2));
        // An unknown name returns false and runs nothing, so out still holds a single line.
        assertFalse(cmds.execute(ctx, "nope", "me"));
        assertEquals(Arrays.asList("echo:me:2"), out);
        assertEquals(Collections.singleton("echo"), cmds.getCommandNames());
    }
}
