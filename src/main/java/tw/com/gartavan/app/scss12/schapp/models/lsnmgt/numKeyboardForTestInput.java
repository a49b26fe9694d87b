/*
 * Shows a numeric keypad with extra keys and forwards each tap to a NumKeyboardListener instead of
 * editing any text itself. The listener comes from the Context given to the one-argument
 * constructor. When the fragment is made with the no-argument constructor, it comes instead from
 * the host passed to onAttach, if that host implements the interface. onCreateView inflates the
 * keypad layout, looks up each key and wires it to one listener method: digits pass their digit as
 * a string, while enter, backspace, hundred, miss-test, digital2 and digital3 each call their own
 * method.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import keyboard.NumKeyboardListener;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class numKeyboardForTestInput extends Fragment {
    /**
     * Receiver of every key event; the click handlers read it at tap time, so it must be set
     * before the user presses a key. A host that does not implement the interface leaves it null.
     */
    private NumKeyboardListener callback;

    /**
     * The context doubles as the listener: the cast throws ClassCastException right here if it
     * does not implement NumKeyboardListener.
     */
    public numKeyboardForTestInput(Context context) {
        this.context = context;
        this.callback = (NumKeyboardListener) context;
    }

    /**
     * Fragments need a public no-argument constructor so the system can re-create them. This one
     * sets neither callback nor context; onAttach assigns them from the host when they are unset.
     */
    public numKeyboardForTestInput() {

    }

    /**
     * Fills context and callback from the host only when they are still unset, so values given to
     * the one-argument constructor win over the attaching host.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (this.context == null) {
            this.context = context;
        }
        if (callback == null && context instanceof NumKeyboardListener) {
            callback = (NumKeyboardListener) context;
        }
    }

    // <Keyboard view>
    private AlleTextView key0, key1, key2, key3, key4, key5, key6,
            key7, key8, key9, backspaceKey, enterKey;
    /**
     * Extra keys beyond the digits, enter and backspace; each one maps to its own listener method.
     */
    private AlleTextView missTestKey, key100, digital2Key, digital3Key;
    // </Keyboard view>

    private Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing the container still gives the root its layout params.
        View currentView = inflater.inflate(R.layout.pub_numkeyboard_test, container, false);

        // <Keyboard view>
        key0 = currentView.findViewById(R.id.num0);
        key1 = currentView.findViewById(R.id.num1);
        key2 = currentView.findViewById(R.id.num2);
        key3 = currentView.findViewById(R.id.num3);
        key4 = currentView.findViewById(R.id.num4);
        key5 = currentView.findViewById(R.id.num5);
        key6 = currentView.findViewById(R.id.num6);
        key7 = currentView.findViewById(R.id.num7);
        key8 = currentView.findViewById(R.id.num8);
        key9 = currentView.findViewById(R.id.num9);
        enterKey = currentView.findViewById(R.id.enter);
        backspaceKey = currentView.findViewById(R.id.backspace);
        key100 = currentView.findViewById(R.id.num100);
        missTestKey = currentView.findViewById(R.id.missTest);
        digital2Key = currentView.findViewById(R.id.digital2);
        digital3Key = currentView.findViewById(R.id.digital3);
        // </Keyboard view>

        try {
            // All wiring sits in one try: if the layout lacks any looked-up id, that key is null
            // and setOnClickListener throws. The keys after it are then left unwired, while the
            // view is still returned.
            key0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Digit keys pass their digit as a one-character string, leaving number
                    // assembly to the listener.
                    callback.onNumberKey("0");
                }
            });
            key1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("1");
                }
            });

            key2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("2");
                }
            });

            key3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("3");
                }
            });

            key4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("4");
                }
            });

            key5.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("5");
                }
            });

            key6.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("6");
                }
            });

            key7.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("7");
                }
            });

            key8.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("8");
                }
            });

            key9.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("9");
                }
            });

            key0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onNumberKey("0");
                }
            });

            enterKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onEnterKey();
                }
            });

            backspaceKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onBackspaceKey();
                }
            });

            // Special keys pass no value; the listener decides what hundred, miss-test, digital2
            // and digital3 do.
            key100.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onHundredKey();
                }
            });

            missTestKey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onMissTestKey();
                }
            });

            digital2Key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDigital2Key();
                }
            });

            digital3Key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDigital3Key();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        return currentView;
    }
}
