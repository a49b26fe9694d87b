/*
 * Hosts NFC card reading for a screen. While the fragment is shown, it puts the activity's NFC
 * adapter into reader mode with a CardReaderCallback that points back to this fragment. onCardRead
 * reorders the first four UID bytes and hands the result to a card.CardIdHandler. Reader mode is
 * switched on in onCreateView and onResume and off in onPause, and devices without an adapter skip
 * both.
 */
package tw.com.gartavan.app.scss12.schapp.NFClibs;

import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.core.AppLog;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

public class CardReaderFragment extends Fragment implements CardReaderCallback.CardReadListener{
    private String cardId;
    private AlleTextView messageText;//訊息
    /**
     * Polls for NFC-A, B, F, V and barcode tags, skips the NDEF check and mutes the platform's
     * detection sound.
     */
    public static int readerFlags = NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK | NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS;
    public CardReaderCallback readerCallback;
    private card.CardIdHandler cardIdHandler;//callback
    private String message;

    public CardReaderFragment() {
    }

    public CardReaderFragment(card.CardIdHandler cardIdHandler) {
        this.cardIdHandler = cardIdHandler;
    }
    public CardReaderFragment(card.CardIdHandler cardIdHandler, String msg) {
        this.cardIdHandler = cardIdHandler;
        this.message = msg;
    }

    /**
     * requireActivity throws if the fragment is detached, so this and enableReaderMode are only
     * called from lifecycle callbacks that run while it is attached.
     */
    private void disableReaderMode() {
        AppLog.d("CardReaderFragment", "Disabling reader mode");
        FragmentActivity activity = this.requireActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            nfc.disableReaderMode(activity);
        }
    }

    private void enableReaderMode() {
        AppLog.d("CardReaderFragment", "Enabling reader mode");
        FragmentActivity activity = this.requireActivity();
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(activity);
        if (nfc != null) {
            // readerCallback must already exist here, since it receives every tag the adapter
            // reports. The extras bundle is null.
            nfc.enableReaderMode(activity, readerCallback, readerFlags, null);
        }
    }

    // Lifecycle callback: stop reading cards
    @Override
    public void onPause() {
        super.onPause();
        disableReaderMode();
    }

    // Lifecycle callback: start reading cards
    @Override
    public void onResume() {
        super.onResume();
        enableReaderMode();
    }

    @Override
    public void onCardRead(String id) {
        // Reverses the byte order of the first four bytes, so "a1b2c3d4" becomes "d4c3b2a1" and
        // anything past eight characters is ignored. An ID shorter than eight characters makes
        // substring throw, and CardReaderCallback's catch absorbs that.
        cardId = id.substring(6, 8) + id.substring(4, 6) + id.substring(2, 4) + id.substring(0, 2);
        // This runs on the thread that delivered the tag, so the handler is called off the main
        // thread.
        cardIdHandler.handleCardId(cardId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment the system recreates (rotation, process restore) comes through the
        // no-argument constructor; its handler is then the host screen, as GuardManageRecord is.
        if (cardIdHandler == null && getActivity() instanceof card.CardIdHandler) {
            cardIdHandler = (card.CardIdHandler) getActivity();
        }
        readerCallback = new CardReaderCallback(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_nfc, container, false);
        if (fragmentView != null) {
            messageText = fragmentView.findViewById(R.id.NFC_Msg);
            // Created before enableReaderMode below so a callback is registered. It replaces the
            // one made in onCreate.
            readerCallback = new CardReaderCallback(this);
            if (message != null) {
                messageText.setText(message);
            }
            // onCreateView runs before onResume, so reading starts here and is enabled again on
            // resume with the same callback.
            enableReaderMode();
        }
        return fragmentView;
    }
}
