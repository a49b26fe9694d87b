package tw.com.gartavan.app.scss12.schapp.NFClibs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import card.CardIdHandler;
import tw.com.ischool.ntpc.R;

/** The card reader joined to a host screen (as the guard records do) through Robolectric's NFC adapter. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderFragmentTest {

    /**
     * A screen that hosts the reader, as GuardManageRecord does, and takes the ids it reads; recreated,
     * it keeps the reader the system restores.
     */
    public static class Host extends FragmentActivity implements CardIdHandler {
        String cardId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(R.id.NFCfragment);
            setContentView(frame);
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.NFCfragment, new CardReaderFragment(this, "請感應學生證")).commitNow();
            }
        }

        @Override
        public void onScanCode(String cardId) {
            this.cardId = cardId;
        }
    }

    @Before
    public void nfcHardware() {
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    @Test
    public void aCardReadWhileTheScreenIsOnGivesTheHostItsId() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        Host host = controller.get();
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(host));
        assertTrue(nfc.isInReaderMode());
        assertEquals("請感應學生證", ((TextView) host.findViewById(R.id.NFC_Msg)).getText().toString());

        nfc.dispatchTagDiscovered(Tag.createMockTag(new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0x11},
                new int[]{1}, new Bundle[]{new Bundle()}, 0));
        assertEquals("c3b2a104", host.cardId);

        controller.pause();
        assertFalse(nfc.isInReaderMode());
    }

    @Test
    public void aCardReadAfterARotationGivesTheNewHostItsId() {
        ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
        controller.recreate();
        Host host = controller.get();

        shadowOf(NfcAdapter.getDefaultAdapter(host)).dispatchTagDiscovered(Tag.createMockTag(
                new byte[]{0x04, (byte) 0xA1, (byte) 0xB2, (byte) 0xC3, 0x11}, new int[]{1}, new Bundle[]{new Bundle()}, 0));
        assertEquals("c3b2a104", host.cardId);
    }
}
