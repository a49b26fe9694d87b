/*
 * Provides a numeric keypad for entering test scores, and forwards every key press to a
 * NumKeyboardListener instead of keeping any input itself. Digit keys send their digit as a string
 * through onDigit. Enter, backspace, and the 100, miss-test, digital2, digital3 and out keys each
 * call their own listener method. The listener comes either from the Context constructor or, when
 * that was not used, from the host in onAttach. Because handlers read the field when clicked,
 * whichever listener is set by then receives the input.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import keyboard.NumKeyboardListener;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class numKeyboardForTestInput2 extends Fragment {

    private Context context;
    /**
     * Assigned by the Context constructor, or from the host in onAttach when still unset. Every
     * click handler reads it at click time.
     */
    private NumKeyboardListener listener;
    private AlleTextView zeroButton;
    private AlleTextView oneButton;
    private AlleTextView twoButton;
    private AlleTextView threeButton;
    private AlleTextView fourButton;
    private AlleTextView fiveButton;
    private AlleTextView sixButton;
    private AlleTextView sevenButton;
    private AlleTextView eightButton;
    private AlleTextView nineButton;
    private AlleTextView enterButton;
    private AlleTextView num100Button;
    private AlleTextView missTestButton;
    private AlleTextView digital2Button;
    private AlleTextView digital3Button;
    private AlleTextView outButton;

    private ImageView backspaceButton;

    /**
     * The system recreates fragments through this constructor. That path leaves context and
     * listener unset until onAttach.
     */
    public numKeyboardForTestInput2() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs only when no listener is set yet, so a listener given to the Context constructor
        // keeps priority. A host that does not implement the interface leaves the listener null.
        if (listener == null && context instanceof NumKeyboardListener) {
            this.context = context;
            this.listener = (NumKeyboardListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflated without attaching, because the fragment manager adds the returned view.
        View view = inflater.inflate(R.layout.pub_numkeyboard_test2, container, false);

        zeroButton = view.findViewById(R.id.num0);
        oneButton = view.findViewById(R.id.num1);
        twoButton = view.findViewById(R.id.num2);
        threeButton = view.findViewById(R.id.num3);
        fourButton = view.findViewById(R.id.num4);
        fiveButton = view.findViewById(R.id.num5);
        sixButton = view.findViewById(R.id.num6);
        sevenButton = view.findViewById(R.id.num7);
        eightButton = view.findViewById(R.id.num8);
        nineButton = view.findViewById(R.id.num9);
        enterButton = view.findViewById(R.id.enter);
        backspaceButton = view.findViewById(R.id.backspace);
        num100Button = view.findViewById(R.id.num100);
        missTestButton = view.findViewById(R.id.missTest);
        digital2Button = view.findViewById(R.id.digital2);
        digital3Button = view.findViewById(R.id.digital3);
        outButton = view.findViewById(R.id.outbtn);

        // If any lookup returned null, the resulting exception is caught and printed. The buttons
        // after that point stay unwired, but the view is still returned.
        try {
            zeroButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Digits are sent one at a time as single-character strings; the host
                    // assembles the number.
                    listener.onDigit("0");
                }
            });


            oneButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("1");
                }
            });

            twoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("2");
                }
            });

            threeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("3");
                }
            });

            fourButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("4");
                }
            });

            fiveButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("5");
                }
            });

            sixButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("6");
                }
            });

            sevenButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("7");
                }
            });

            eightButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("8");
                }
            });

            nineButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("9");
                }
            });

            zeroButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigit("0");
                }
            });

            enterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each remaining key maps one-to-one onto a listener method, and the host
                    // decides what that key means for the score.
                    listener.onEnter();
                }
            });

            backspaceButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBackspace();
                }
            });

            num100Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onNum100();
                }
            });

            missTestButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMissTest();
                }
            });

            digital2Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigital2();
                }
            });

            digital3Button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onDigital3();
                }
            });

            outButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onOut();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned even if the wiring above stopped partway.
        return view;
    }

    /**
     * Casts the context directly, so a context that does not implement NumKeyboardListener throws
     * ClassCastException at construction time.
     */
    public numKeyboardForTestInput2(Context context) {
        this.context = context;
        this.listener = (NumKeyboardListener) context;
    }


}
