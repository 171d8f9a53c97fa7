/*
 * Records one change to a Lemur text field as an undoable step: it keeps the new and the previous
 * text, doEdit writes the new text into the field and undoEdit puts the previous one back.
 * toDisplay gives a name=value summary, which toString wraps with the class name.
 */
package zenratia.client.ui.bp;

import com.simsilica.lemur.TextField;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextFieldEdit implements Edit {
    static Logger log = LoggerFactory.getLogger(TextFieldEdit.class);

    private String name;
    private TextField textField;
    private String value;
    private String previous;

    public TextFieldEdit( String name, TextField textField, String value, String previous ) {
        this.name = name;
        this.textField = textField;
        this.value = value;
        this.previous = previous;
    }

    public String toDisplay() {
        return name + "=" + value;
    }

    public void doEdit() {
        textField.setText(value);
    }

    public void undoEdit() {
        textField.setText( previous );
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + toDisplay() + "]";
    }
}
