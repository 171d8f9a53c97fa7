package zenratia.client.ui.bp;

/**
 * An undoable edit with a short text for display.
 */
public interface Edit {
    public String toDisplay();
    public void doEdit();
    /**
     * Reverses the change made by doEdit.
     */
    public void undoEdit();
}
