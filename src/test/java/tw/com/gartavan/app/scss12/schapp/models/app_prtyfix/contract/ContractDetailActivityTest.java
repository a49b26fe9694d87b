package tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tw.com.gartavan.app.scss12.schapp.models.app_prtyfix.contract.ContractTesting.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import network.SchoolServerRule;
import server.SchoolServerStub;
import tw.com.ischool.ntpc.R;

/** One contract with its equipment, opened with the contract's id, uuid and the user's mobile. */
@RunWith(RobolectricTestRunner.class)
public class ContractDetailActivityTest {

    private static final String UPDATE = "web-prtyfix/service/oauth_data/contract/update";

    @Rule
    public final SchoolServerRule server = new SchoolServerRule();

    private ContractDetailActivity open(String usertype) throws Exception {
        signIn(usertype);
        ContractDetailActivity screen = Robolectric.buildActivity(ContractDetailActivity.class, new Intent()
                .putExtra("id", 12).putExtra("contract_uuid", "contract-001").putExtra("mobile", "0912345678")).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        SchoolServerRule.awaitMain(() -> list.getAdapter() != null && !text(screen.getWindow().getDecorView(), R.id.moneyText).isEmpty());
        settle();
        return screen;
    }

    private static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsTheContractAndItsEquipment() throws Exception {
        ContractDetailActivity screen = open("sch");
        View root = screen.getWindow().getDecorView();

        assertEquals("校舍屋頂防水修繕【A112-003】", text(root, R.id.contNameText));
        assertEquals("總務處 林主任 02-2960-1234 分機301", text(root, R.id.buNameText));
        assertEquals("新台幣1500000元", text(root, R.id.moneyText));
        assertEquals("02-2345-6789 分機21", text(root, R.id.compPhoneText));
        assertEquals("第一期已驗收", text(root, R.id.memoText));
        SchoolServerStub.Request equips = sent(server, "web-maintain/res/oauth_data/prty_api/getContractEqips/contract-001");
        assertEquals("mobile=0912345678", equips.query);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("屋頂防水層【PU 3mm】", text(row(list, 0), R.id.libNameText));
        assertEquals("1200平方公尺", text(row(list, 0), R.id.amountText));
        assertEquals("10個工作天", text(row(list, 0), R.id.fixTypeText));
        assertEquals("7個日曆天", text(row(list, 1), R.id.fixTypeText));
    }

    @Test
    public void submitSendsTheActionAfterConfirming() throws Exception {
        ContractDetailActivity screen = open("sch");

        screen.findViewById(R.id.submitBtn).performClick();
        assertEquals("是否提交專案- 校舍屋頂防水修繕", message());
        confirm();
        JSONObject body = new JSONObject(sent(server, UPDATE).body);
        assertEquals("submit", body.getString("method"));
        assertEquals(12, body.getInt("contract_id"));
        SchoolServerRule.awaitMain(() -> "儲存成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(!screen.isFinishing());
    }

    @Test
    public void removeClosesWithAnOkResult() throws Exception {
        ContractDetailActivity screen = open("sch");

        screen.findViewById(R.id.delBtn).performClick();
        assertEquals("是否刪除專案- 校舍屋頂防水修繕", message());
        confirm();
        assertEquals("remove", new JSONObject(sent(server, UPDATE).body).getString("method"));
        SchoolServerRule.awaitMain(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void theMemoIsEditedInItsDialog() throws Exception {
        ContractDetailActivity screen = open("sch");

        screen.findViewById(R.id.memoEditBtn).performClick();
        AlertDialog memo = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = memo.findViewById(R.id.memoEdit);
        assertEquals("第一期已驗收", edit.getText().toString());
        edit.setText("第二期施工中");
        memo.findViewById(R.id.confirmBtn).performClick();
        JSONObject body = new JSONObject(sent(server, UPDATE).body);
        assertEquals("memo", body.getString("method"));
        assertEquals("第二期施工中", body.getString("memo"));
    }

    @Test
    public void equipmentAndContactOpenTheirScreens() throws Exception {
        ContractDetailActivity screen = open("sch");
        RecyclerView list = screen.findViewById(R.id.recyclerView);

        row(list, 1).findViewById(R.id.layout).performClick();
        Intent equip = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContractEquipDetailActivity.class.getName(), equip.getComponent().getClassName());
        assertEquals("M002", equip.getStringExtra("mlibno"));
        assertEquals("contract-001", equip.getStringExtra("contract_uuid"));
        ContractEquipDetailActivity equipScreen = Robolectric.buildActivity(ContractEquipDetailActivity.class, equip).setup().get();
        assertEquals("校舍屋頂防水修繕【A112-003】", text(equipScreen.getWindow().getDecorView(), R.id.contNameText));

        screen.findViewById(R.id.equipNewBtn).performClick();
        Intent add = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContractConlibNewActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("A112-003", add.getStringExtra("cnt_no"));

        screen.findViewById(R.id.contactEditBtn).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        assertEquals(ContractNewActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(12, edit.getIntExtra("id", 0));
        assertTrue(edit.getBooleanExtra("isUpdate", false));
    }

    @Test
    public void aContractorEditsTheContactOnTheCompanyScreen() throws Exception {
        ContractDetailActivity screen = open("com");

        screen.findViewById(R.id.contactEditBtn).performClick();
        assertEquals(ContractCompEditActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
