// Stand-in for an engine library that is not available: a small finite state machine of named states and transitions.
package com.simsilica.fsm;

import java.util.*;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  States S switched by transitions T.  Default transitions and terminations apply
 *  in every state unless the state has its own transition for the same T.
 *  A transition to the current state leaves it as it is.
 */
public class StateMachine<S,T> {
    static Logger log = LoggerFactory.getLogger(StateMachine.class);

    private final Map<T,S> defaultTransitions = new HashMap<>();
    private final Set<T> defaultTerminations = new HashSet<>();
    private final Map<S,State<S,T>> states = new HashMap<>();
    private S start;
    private State<S,T> current;

    public void addDefaultTransition( T transition, S target ) {
        defaultTransitions.put(transition, target);
    }

    public void addDefaultTermination( T transition ) {
        defaultTerminations.add(transition);
    }

    public void setStart( S start ) {
        this.start = start;
    }

    public State<S,T> getState( S id ) {
        return states.computeIfAbsent(id, State::new);
    }

    public State<S,T> getCurrentState() {
        return current;
    }

    public void start() {
        enter(getState(start));
    }

    /**
     *  Returns false when the current state has no such transition (it is then ignored).
     */
    public boolean trigger( T transition ) {
        if( current == null ) {
            log.warn("Not running, ignoring:" + transition);
            return false;
        }
        S target = current.transitions.get(transition);
        if( target == null && defaultTerminations.contains(transition) ) {
            exit();
            return true;
        }
        if( target == null ) {
            target = defaultTransitions.get(transition);
        }
        if( target == null ) {
            log.info("No transition:" + transition + " from:" + current.id);
            return false;
        }
        if( !target.equals(current.id) ) {
            exit();
            enter(getState(target));
        }
        return true;
    }

    private void exit() {
        State<S,T> s = current;
        current = null;
        if( s.onExit != null ) {
            s.onExit.run();
        }
    }

    private void enter( State<S,T> s ) {
        current = s;
        if( s.onEnter != null ) {
            s.onEnter.run();
        }
    }

    public static class State<S,T> {
        private final S id;
        private final Map<T,S> transitions = new HashMap<>();
        private Runnable onEnter;
        private Runnable onExit;

        public State( S id ) {
            this.id = id;
        }

        public S getId() {
            return id;
        }

        public State<S,T> addTransition( T transition, S target ) {
            transitions.put(transition, target);
            return this;
        }

        public State<S,T> onEnter( Runnable r ) {
            this.onEnter = r;
            return this;
        }

        public State<S,T> onExit( Runnable r ) {
            this.onExit = r;
            return this;
        }

        @Override
        public String toString() {
            return "State[" + id + "]";
        }
    }
}
