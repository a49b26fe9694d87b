package keyboard;

/** Receives the keys of the number pad fragment (pub.NumKeyboardVer2). */
public interface NumKeyboardListener {

    /** A digit key, "0" to "9". */
    void onDigit(String digit);

    void onClear();

    void onBackspace();

    // The score pads (models.lsnmgt.numKeyboardForTestInput, numKeyboardForTestInput2): their
    // names for the keys above, and their own keys (enter, 100, missed test, 2/3 digits, out).
    default void onNumberKey(String digit) { onDigit(digit); }
    default void onBackspaceKey() { onBackspace(); }
    default void onEnterKey() { onEnter(); }
    default void onHundredKey() { onNum100(); }
    default void onMissTestKey() { onMissTest(); }
    default void onDigital2Key() { onDigital2(); }
    default void onDigital3Key() { onDigital3(); }
    default void onEnter() {}
    default void onNum100() {}
    default void onMissTest() {}
    default void onDigital2() {}
    default void onDigital3() {}
    default void onOut() {}
}
