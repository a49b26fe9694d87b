package tw.com.gartavan.app.scss12.schapp.pub;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import core.KeyboardListener;
import tw.com.ischool.ntpc.R;

/**
 * The number keypad that a sign-in counter puts on screen instead of the system keyboard: each
 * digit, the clear key and the backspace key go to the KeyboardListener it was made with (else
 * to the host activity when that is one).
 */
public class numKeyboard extends Fragment {

    private KeyboardListener listener;

    public numKeyboard() {
    }

    public numKeyboard(KeyboardListener listener) {
        this.listener = listener;
    }

    private KeyboardListener listener() {
        if (listener == null && getActivity() instanceof KeyboardListener) {
            listener = (KeyboardListener) getActivity();
        }
        return listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pub_numkeyboard_ver2, container, false);
        int[] digits = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4,
                R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9};
        for (int i = 0; i < digits.length; i++) {
            final String digit = String.valueOf(i);
            view.findViewById(digits[i]).setOnClickListener(v -> {
                if (listener() != null) listener().append(digit);
            });
        }
        view.findViewById(R.id.clear).setOnClickListener(v -> {
            if (listener() != null) listener().clear();
        });
        view.findViewById(R.id.backspace).setOnClickListener(v -> {
            if (listener() != null) listener().delete();
        });
        return view;
    }
}
