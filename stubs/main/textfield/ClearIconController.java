// Stand-in for the material text field's clear-icon delegate: animateIcon(show).
package textfield;

public class ClearIconController {
    public void animateIcon(boolean show) {
    }
}
