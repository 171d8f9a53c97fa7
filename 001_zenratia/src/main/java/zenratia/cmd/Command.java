package zenratia.cmd;

/**
 *  A named server command run for a source (e.g. a player session) on a subject.
 */
public interface Command<S, T> {
    /**
     * cmd is the name the command was run under, so one implementation can serve several names.
     */
    public void execute( Context<S> ctx, String cmd, T subject, Object... parms );
}
