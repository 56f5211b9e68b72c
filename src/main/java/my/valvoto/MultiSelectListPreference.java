/*
 * Lets a ListPreference hold several choices as one string of entry values joined by "|". The
 * checkedItems array mirrors that string: it is rebuilt whenever the value or the entries change,
 * and again just before the dialog is built. Dialog clicks toggle the array directly. A positive
 * close joins the checked values in entry order and stores the result only if the change listener
 * accepts it.
 */
package my.valvoto;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class MultiSelectListPreference extends ListPreference {
    public interface OnItemCheckedListener {
	public void onItemChecked(int which, boolean isChecked);
    }

    private boolean[] checkedItems;
    private OnItemCheckedListener listener;

    public MultiSelectListPreference(Context context) {
	super(context);
    }

    public MultiSelectListPreference(Context context, AttributeSet attrs) {
	super(context, attrs);
    }

    /**
     * Puts "|" only between values, so ("1", "4", "16") gives "1|4|16" and no values give "".
     */
    public static String joinValues(CharSequence... values) {
	StringBuilder builder = new StringBuilder();
	for (int i = 0; i < values.length; i++) {
	    builder.append(values[i]);
	    if (i < values.length - 1)
		builder.append("|");
	}
	return builder.toString();
    }

    private void syncCheckedItems() {
	CharSequence[] values = this.getEntryValues();
	// The array is sized from the entry values, so its indexes match getEntryValues, and every
	// item stays false when no value is stored.
	checkedItems = new boolean[values.length];

	String joinedValues = this.getValue();
	if (joinedValues != null) {
	    // For example, a stored "2|8" with entry values 1, 2, 4, 8, 16 gives false, true, false,
	    // true, false.
	    HashSet<String> splitValues = new HashSet<String>(Arrays.asList(splitValues(joinedValues)));
	    for (int i = 0; i < values.length; i++) {
		checkedItems[i] = splitValues.contains(values[i]);
	    }
	}
    }

    public static String[] splitValues(String joinedValues) {
	// Null or empty input gives an empty array, not the single empty token that "".split would
	// return.
	return (joinedValues == null || joinedValues.length() == 0) ? new String[0] : joinedValues.split("\\|");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
	if (positiveResult) {
	    CharSequence[] values = this.getEntryValues();
	    ArrayList<CharSequence> newValList = new ArrayList<CharSequence>();
	    // The saved order follows entry order, not the order in which items were clicked.
	    for (int i = 0; i < values.length; i++) {
		if (checkedItems[i]) {
		    newValList.add(values[i]);
		}
	    }
	    String joinedValues = joinValues(newValList.toArray(new CharSequence[newValList.size()]));
	    // The value is written only when the change listener returns true.
	    if (this.callChangeListener(joinedValues))
		this.setValue(joinedValues);
	}
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
	// super is not called, so ListPreference's own single-choice list is never installed, and only
	// the negative button is cleared.
	builder.setNegativeButton(null, null);

	// The dialog writes into this same array, so resyncing here discards toggles left over from a
	// dialog that was closed without a positive result.
	syncCheckedItems();

	builder.setMultiChoiceItems(this.getEntries(), checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checkedItems[which] = isChecked;
		if (listener != null)
		    listener.onItemChecked(which, isChecked);
	    }
	});
    }

    @Override
    public void setEntries(CharSequence[] entrySpecs) {
	super.setEntries(entrySpecs);
	syncCheckedItems();
    }

    @Override
    public void setValue(String value) {
	super.setValue(value);
	syncCheckedItems();
    }
}
