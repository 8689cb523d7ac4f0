/*
 * Three results, SHOWN, NOTHING or FAILED; the enum carries no data.
 */
package app.audio;

public enum ShowOutcome {

    SHOWN,
    NOTHING,
    FAILED;


    ShowOutcome() {
    }
}
