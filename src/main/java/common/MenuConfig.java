package common;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import account.AccountManager;

/**
 * The contact book's menu state and small text helpers: its functions (one JSONObject each:
 * pty_no, pty_name, img_res_side = the side bar's icon), the signed-in user's type and school.
 */
public class MenuConfig {

    /** The contact book's functions, as its main screen sets them; the side bar lists them. */
    public static List functions = new ArrayList();

    private static final String DIGITS = "〇一二三四五六七八九";

    /** par, sch, std ... of the signed-in user. */
    public static String getUserType(Context context) {
        return AccountManager.getInstance(context).getUserProfile().getUserType();
    }

    public static String getSchoolNo(Context context) {
        return AccountManager.getInstance(context).getUserProfile().getSchoolNo();
    }

    /** Each digit of the text as a Chinese numeral, e.g. "7" gives "七"; other characters stay. */
    public static String toChineseNumber(String number) {
        StringBuilder text = new StringBuilder();
        for (char c : number.toCharArray()) {
            text.append(c >= '0' && c <= '9' ? DIGITS.charAt(c - '0') : c);
        }
        return text.toString();
    }

    /** Limits the field to max characters and shows "label(n/max)" in title as it is typed. */
    public static void setTextCounter(TextView title, EditText edit, String label, int max) {
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        title.setText(label + "(" + edit.length() + "/" + max + ")");
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                title.setText(label + "(" + s.length() + "/" + max + ")");
            }
        });
    }
}
