/*
 * Shows a numeric keypad as a fragment and turns each key press into a call on a
 * NumKeyboardListener. The ten digit keys call onDigit with their digit as a one-character string
 * from "0" to "9", the clear key calls onClear, and the backspace key calls onBackspace. The
 * listener comes from the Context constructor, or from onAttach when the host implements the
 * interface. The keypad keeps no input of its own, so building up or editing the entered text is
 * left to the listener.
 */
package tw.com.gartavan.app.scss12.schapp.pub;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import keyboard.NumKeyboardListener;

public class NumKeyboardVer2 extends Fragment {
    /**
     * Set by the Context constructor, or in onAttach from a host that implements
     * NumKeyboardListener, including when the fragment framework recreates the fragment.
     */
    private NumKeyboardListener keyboardListener;
    private AlleTextView digit0Button;
    private AlleTextView digit1Button;
    private AlleTextView digit2Button;
    private AlleTextView digit3Button;
    private AlleTextView digit4Button;
    private AlleTextView digit5Button;
    private AlleTextView digit6Button;
    private AlleTextView digit7Button;
    private AlleTextView digit8Button;
    private AlleTextView digit9Button;
    private AlleTextView clearButton;
    private ImageView backspaceButton;

    /**
     * Leaves keyboardListener null; onAttach fills it if the host implements NumKeyboardListener.
     */
    public NumKeyboardVer2() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fills an empty field, so a listener given to the Context constructor is kept even
        // when the host also implements the interface. A host that does not implement it leaves
        // the field as it was.
        if (keyboardListener == null && context instanceof NumKeyboardListener) {
            keyboardListener = (NumKeyboardListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.pub_numkeyboard_ver2, container, false);

        // The ids num0 to num9, clear and backspace must all exist in pub_numkeyboard_ver2,
        // because setOnClickListener is called on each of them right away.
        digit0Button = view.findViewById(R.id.num0);
        digit1Button = view.findViewById(R.id.num1);
        digit2Button = view.findViewById(R.id.num2);
        digit3Button = view.findViewById(R.id.num3);
        digit4Button = view.findViewById(R.id.num4);
        digit5Button = view.findViewById(R.id.num5);
        digit6Button = view.findViewById(R.id.num6);
        digit7Button = view.findViewById(R.id.num7);
        digit8Button = view.findViewById(R.id.num8);
        digit9Button = view.findViewById(R.id.num9);
        clearButton = view.findViewById(R.id.clear);
        backspaceButton = view.findViewById(R.id.backspace);

        digit0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is read at click time, so whichever listener is set when a key is
                // pressed receives the digit; pressing num7, for example, sends "7".
                keyboardListener.onDigit("0");
            }
        });
        digit1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("1");
            }
        });
        digit2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("2");
            }
        });
        digit3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("3");
            }
        });
        digit4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("4");
            }
        });
        digit5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("5");
            }
        });
        digit6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("6");
            }
        });
        digit7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("7");
            }
        });
        digit8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("8");
            }
        });
        digit9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onDigit("9");
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear and backspace carry no value, and the listener decides what each one
                // removes.
                keyboardListener.onClear();
            }
        });
        backspaceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                keyboardListener.onBackspace();
            }
        });
        return view;
    }

    public NumKeyboardVer2(Context context) {
        // The context must implement NumKeyboardListener, or the cast throws ClassCastException. A
        // fragment built this way has its listener before attach, and onAttach then keeps it.
        this.keyboardListener = (NumKeyboardListener) context;
    }
}
