package zenratia.sim;

import com.simsilica.fsm.StateMachine;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import static org.junit.Assert.*;

/**
 *  The UI state machine rules GameSessionState relies on.
 */
public class StateMachineTest {

    @Test
    public void stateTransitionOverridesDefault() {
        List<String> log = new ArrayList<>();
        StateMachine<String,String> fsm = new StateMachine<>();
        fsm.addDefaultTermination("exit");
        fsm.addDefaultTransition("menu", "Menu");
        fsm.setStart("Game");
        fsm.getState("Menu").addTransition("menu", "Game");
        fsm.getState("Game").onEnter(() -> log.add("+Game")).onExit(() -> log.add("-Game"));
        fsm.getState("Menu").onEnter(() -> log.add("+Menu")).onExit(() -> log.add("-Menu"));

        fsm.start();
        assertTrue(fsm.trigger("menu"));
        assertEquals("Menu", fsm.getCurrentState().getId());
        // The same key closes the menu again
        assertTrue(fsm.trigger("menu"));
        assertEquals("Game", fsm.getCurrentState().getId());
        // Unknown transitions are ignored
        assertFalse(fsm.trigger("closePrompt"));
        assertEquals("Game", fsm.getCurrentState().getId());

        assertTrue(fsm.trigger("exit"));
        assertNull(fsm.getCurrentState());
        assertEquals(List.of("+Game", "-Game", "+Menu", "-Menu", "+Game", "-Game"), log);
    }
}
