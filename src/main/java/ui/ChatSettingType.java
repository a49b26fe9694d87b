package ui;

import android.content.Context;

/**
 * Barcode helper of the library inventory screen: brings a scanned book code to the form the
 * inventory stores (book numbers are zero-padded on the left to a fixed length).
 */
public class ChatSettingType {

    public ChatSettingType(Context context) {
    }

    /** code padded on the left with zeros to length; a longer code or one with letters stays as it is. */
    public String normalizeCode(String code, int length) {
        String trimmed = code == null ? "" : code.trim();
        if (!trimmed.matches("[0-9]+") || trimmed.length() >= length) {
            return trimmed;
        }
        StringBuilder padded = new StringBuilder();
        for (int i = trimmed.length(); i < length; i++) {
            padded.append('0');
        }
        return padded.append(trimmed).toString();
    }
}
