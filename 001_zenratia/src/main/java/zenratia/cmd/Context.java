/*
 * Wraps the source a command came from, so commands and log lines can say who sent them.
 */
package zenratia.cmd;

/**
 *  Where a command came from.
 */
public class Context<S> {
    private final S source;

    public Context( S source ) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }

    @Override
    public String toString() {
        return "Context[" + source + "]";
    }
}
