package core;

/** The host of a number keypad (pub.numKeyboard): the keys the user pressed. */
public interface KeyboardListener {

    /** A digit key: its text. */
    void append(String value);

    /** The delete key: the last character goes. */
    void delete();

    /** The clear key: the whole input goes. */
    void clear();
}
