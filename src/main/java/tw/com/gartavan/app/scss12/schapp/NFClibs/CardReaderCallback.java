/*
 * Turns each discovered NFC tag into a lowercase hex ID string for a listener. The NFC reader
 * calls onTagDiscovered, which converts the tag's UID bytes with bytesToHex and passes the text to
 * the CardReadListener held through a weak reference.
 */
package tw.com.gartavan.app.scss12.schapp.NFClibs;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import java.lang.ref.WeakReference;

import app.core.AppLog;

public class CardReaderCallback implements NfcAdapter.ReaderCallback {

    public interface CardReadListener {
        void onCardRead(String id);
    }

    // Weak reference so the listener is not kept alive by the reader callback
    private final WeakReference mOnCardReadListener;
    String tagName = "LoyaltyCardReader";

    public CardReaderCallback(CardReadListener listener) {
        mOnCardReadListener = new WeakReference<>(listener);
    }

    /**
     * Each byte becomes exactly two lowercase hex digits. Adding 0x100 forces a three-digit result
     * whose first digit is dropped, so 0x0A gives 266, then "10a", then "0a", and -1 gives 511,
     * then "1ff", then "ff".
     */
    private String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    @Override
    // This method is run in another thread when a card is discovered
    public void onTagDiscovered(Tag tag) {
        AppLog.d(tagName,"===== New tag discovered =====");

        if(tag == null || tag.getId() == null) {
            return;
        }
        byte[] uid = tag.getId();
        // Any exception here, including one thrown by the listener, is printed and does not reach
        // the reader thread.
        try {
            String id = "" + bytesToHex(uid);
            ((CardReadListener)mOnCardReadListener.get()).onCardRead(id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
