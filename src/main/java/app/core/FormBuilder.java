package app.core;

import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds a form from the server's json_view and reads back what was entered.
 * json_view: {"fields": [{"key", "label", "type": text|textarea|number|date|select|checkbox,
 * "required": true|false, "options": ["value" or {"value", "text"}...], "value": "..."}]}.
 * A checkbox field gives one box a option, keyed "key,0", "key,1" ... with the value "true"/"false".
 */
public class FormBuilder {

    private final Context context;
    private final Map<String, JSONObject> fields = new LinkedHashMap<>();
    private final Map<String, View> views = new HashMap<>();
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> links = new HashMap<>();
    private final Map<String, List<String>> options = new HashMap<>();
    private final Map<String, List<String>> codes = new HashMap<>();

    public FormBuilder(Context context) {
        this.context = context;
    }

    public View buildView(JSONObject jsonView) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        JSONArray list = jsonView.optJSONArray("fields");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject field = list.optJSONObject(i);
            String key = field.optString("key");
            fields.put(key, field);
            TextView label = new TextView(context);
            label.setText(field.optBoolean("required") ? "*" + field.optString("label") : field.optString("label"));
            root.addView(label);
            String type = field.optString("type", "text");
            JSONArray options = field.optJSONArray("options");
            if ("checkbox".equals(type)) {
                for (int j = 0; options != null && j < options.length(); j++) {
                    CheckBox box = new CheckBox(context);
                    box.setText(optionText(options, j));
                    root.addView(box);
                    views.put(key + "," + j, box);
                }
            } else if ("select".equals(type)) {
                Spinner spinner = new Spinner(context);
                root.addView(spinner);
                views.put(key, spinner);
                List<String> items = new ArrayList<>();
                List<String> texts = new ArrayList<>();
                for (int j = 0; options != null && j < options.length(); j++) {
                    items.add(optionValue(options, j));
                    texts.add(optionText(options, j));
                }
                if (this.options.containsKey(key)) {
                    items = texts = this.options.get(key);
                }
                fillSpinner(spinner, key, items, texts);
            } else {
                EditText edit = new EditText(context);
                edit.setText(field.optString("value"));
                if ("number".equals(type)) {
                    edit.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if ("textarea".equals(type)) {
                    edit.setMinLines(3);
                }
                root.addView(edit);
                views.put(key, edit);
            }
        }
        for (Map.Entry<String, String> link : links.entrySet()) {
            applyLink(link.getKey(), link.getValue());
        }
        return root;
    }

    /** Choosing a value in the select field "from" writes it into the field "to". */
    public void linkField(String from, String to) {
        links.put(from, to);
        applyLink(from, to);
    }

    /** Sets the choices of select fields, by key; a field built later takes them too. */
    public void setOptions(Map<String, List<String>> options) {
        this.options.putAll(options);
        for (Map.Entry<String, List<String>> entry : options.entrySet()) {
            View view = views.get(entry.getKey());
            if (view instanceof Spinner) {
                fillSpinner((Spinner) view, entry.getKey(), entry.getValue(), entry.getValue());
            }
        }
    }

    /** Reads every field's current value. */
    public void collectValues() {
        values.clear();
        for (Map.Entry<String, View> entry : views.entrySet()) {
            View view = entry.getValue();
            String value;
            if (view instanceof CheckBox) {
                value = String.valueOf(((CheckBox) view).isChecked());
            } else if (view instanceof Spinner) {
                int position = ((Spinner) view).getSelectedItemPosition();
                List<String> items = codes.get(entry.getKey());
                value = position < 0 || items == null || position >= items.size() ? "" : items.get(position);
            } else {
                value = ((EditText) view).getText().toString();
            }
            values.put(entry.getKey(), value);
        }
    }

    /** The value read by collectValues, "" for a key the form doesn't have. */
    public String getValue(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public boolean isRequired(String key) {
        JSONObject field = fields.get(key);
        return field != null && field.optBoolean("required");
    }

    public String getLabel(String key) {
        JSONObject field = fields.get(key);
        return field == null ? key : field.optString("label", key);
    }

    private void applyLink(String from, String to) {
        View source = views.get(from);
        if (!(source instanceof Spinner)) {
            return;
        }
        ((Spinner) source).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                View target = views.get(to);
                if (target instanceof EditText) {
                    ((EditText) target).setText(String.valueOf(parent.getItemAtPosition(position)));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Shows the texts; the value read back is the code at the same place. */
    private void fillSpinner(Spinner spinner, String key, List<String> items, List<String> texts) {
        codes.put(key, items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, texts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    private static String optionValue(JSONArray options, int i) {
        JSONObject obj = options.optJSONObject(i);
        return obj == null ? options.optString(i) : obj.optString("value");
    }

    private static String optionText(JSONArray options, int i) {
        JSONObject obj = options.optJSONObject(i);
        return obj == null ? options.optString(i) : obj.optString("text", obj.optString("value"));
    }
}
