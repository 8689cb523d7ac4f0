// Stand-in for the material text field's dropdown-menu delegate: its text view, checked state and popup flag.
package textfield;

import android.widget.AutoCompleteTextView;

public class DropdownIconController {
    public AutoCompleteTextView autoCompleteView;
    public boolean popupShowing;

    public void setEndIconChecked(boolean checked) {
    }
}
