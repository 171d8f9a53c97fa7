/*
 * Checks that choosing a prompt option runs its action through the session and closes the prompt
 * each time. An option without its own target runs on the prompt's target, here object 5, and one
 * naming a tool runs on the tool with its arguments. close is overridden to count calls.
 */
package zenratia.client.ui;

import com.simsilica.action.Option;
import com.simsilica.es.EntityId;

import java.util.Arrays;

import org.junit.Test;
import static org.junit.Assert.*;

import zenratia.client.RecordingSession;

public class UserPromptStateTest {

    @Test
    public void optionsRunOnTheirTargetOrThePromptTarget() {
        RecordingSession session = new RecordingSession();
        int[] closed = new int[1];
        UserPromptState prompts = new UserPromptState() {
            @Override
            protected void close() {
                closed[0]++;
            }
        };
        prompts.session = session;
        EntityId object = new EntityId(5);
        EntityId tool = new EntityId(9);
        prompts.target = object;

        prompts.choose(new Option<>("Look"));
        prompts.choose(new Option<>(tool, "deleteObject", object));

        assertEquals(Arrays.asList("action:" + object + ".Look[]",
                                   "action:" + tool + ".deleteObject[" + object + "]"), session.calls);
        assertEquals(2, closed[0]);
    }
}
