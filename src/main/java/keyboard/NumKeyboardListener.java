package keyboard;

/** Receives the keys of the number pad fragment (pub.NumKeyboardVer2). */
public interface NumKeyboardListener {

    /** A digit key, "0" to "9". */
    void onDigit(String digit);

    void onClear();

    void onBackspace();
}
