package net.valtavel.motchie;

/**
 * One answer of a Jutil.dialog; msg is the text of the button that was pressed.
 */
public interface DialogListenerP {
    void choiceA(String msg);
}
