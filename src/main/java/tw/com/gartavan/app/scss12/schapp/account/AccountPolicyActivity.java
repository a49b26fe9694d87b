/*
 * Shows a privacy and information-security policy screen and hands the user's choice back to the
 * launching activity as a result code. onCreate inflates the layout, registers the activity with
 * the shared GlobalConfig, reads the from_homepage extra, binds the three text views, attaches
 * click handlers and renders the policy HTML. The view binding must run after setContentView and
 * before the listener and text setup, because both dereference the bound fields.
 */
package tw.com.gartavan.app.scss12.schapp.account;

import android.os.Bundle;
import android.text.Html;
import android.view.View;

import tw.com.ischool.ntpc.R;
import tw.com.gartavan.app.scss12.schapp.tools.AlleTextView;

import app.core.GlobalConfig;

import base.BaseActivity;

public class AccountPolicyActivity extends BaseActivity {
    private final String tag = "AccountPolicyActivity" ;
    /**
     * Plain AlleTextView instances used as tappable buttons; they stay null until bindViews runs.
     */
    private AlleTextView registerButton, backButton ;
    private AlleTextView contentText ;
    /**
     * Set once in onCreate from the launching intent and read only when the back button is
     * clicked, so it decides which result code that click reports.
     */
    private boolean fromHomepage ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_policy);
        GlobalConfig.getInstance().addActivity(this);
        readFromHomepageExtra() ;
        bindViews();
        setupButtonListeners();
        showPolicyText();
    }

    private void readFromHomepageExtra() {
        // Falls back to false when the extra is absent, so a caller that omits it gets the plain
        // back behaviour.
        fromHomepage = getIntent().getBooleanExtra("from_homepage", false) ;
    }

    private void setupButtonListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RESULT_OK is -1, which lets the caller tell acceptance apart from both back
                // outcomes (0 or 1).
                setResult(RESULT_OK);
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the homepage flag no result is set, so the caller receives the platform
                // default RESULT_CANCELED (0); with it the caller receives 1.
                if(fromHomepage) {
                    // 1 is distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so a homepage
                    // caller can recognise a back press as its own case.
                    setResult(1);
                }
                finish();
            }
        });
    }

    /**
     * Each id must exist in activity_account_policy; otherwise findViewById returns null and the
     * later setOnClickListener or setText call throws.
     */
    private void bindViews() {
        contentText = findViewById(R.id.contentText) ;
        registerButton = findViewById(R.id.registBtn) ;
        backButton = findViewById(R.id.backBtn);
    }


    /**
     * The policy is built as one HTML string of Traditional Chinese sections (h3 headings, a
     * bullet list, span blocks and br breaks). The tabs and newlines are only source formatting,
     * since HTML parsing collapses whitespace; visible line breaks come from the tags.
     */
    private void showPolicyText(){
        String htmlText = "<body>\n" +
                "<h3>【隱私權保護及資訊安全宣告】</h3>\n" +
                "\t校務系統「新北校園通」 為確保網際網路使用者在使用行動應用程式(App)時的隱私權及資訊安全，故訂定此隱私權保護及資訊安全宣告。\n" +
                "\t藉以協助您瞭解我們如何保護您在使用「新北校園通」各項服務的安全，以及如何蒐集、運用及保護您所提供的各項資訊。\n" +
                "\t請您詳讀下列內容，以促進您安心使用本APP的各項貼心服務。\n" +
                "<h3>【資訊安全保護措施】</h3>\n" +
                "\t為了保護使用者資料的安全及功能的完整性，「新北校園通」將經由下列方式來維持系統正常運作：\n" +
                "\t<ul>\n" +
                "\t\t<li>網站資料系統皆由縣市校務系統或網站服務提供者架設硬體防火牆、入侵偵測系統及弱點掃描等，來阻隔來自網際網路未知的入侵攻擊，以保護網站資料的安全及完整性。</li>\n" +
                "\t\t<li>網站資料系統皆由縣市校務系統或網站服務提供者安裝網路監控系統，監控網路流量，針對異常之狀況，發揮即時控管的功效。</li>\n" +
                "\t\t<li>架設防毒系統，以防止病毒之入侵，提供使用者一個安全的網路環境。</li>\n" +
                "\t\t<li>定期與不定期備份網站資料，當不可預期的災害發生後，以期能在最短時間內使系統復原，繼續上線服務廣大的使用者。</li>\n" +
                "\t\t<li>定期或不定期更新相關作業系統或應用程式廠商所發布的相關更新程式，以確保系統對於任何攻擊的防禦性，使遭受攻擊的機率降到最低。</li>\n" +
                "\t\t<li>APP內所有個人資料皆採用加密傳輸應用，避免網路擷取傳送資訊。</li>\n" +
                "<h3>【隱私權保護政策】</h3>\n" +
                "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                "\t\t一、適用範圍<br> 本政策適用於您在使用「新北校園通」所提供的各類服務及活動時，所涉及的個人資料蒐集、處理、利用與保護之相關作法。另外，在「新北校園通」所連結的其他網站，\n" +
                "\t\t也可能蒐集您的個人資料。對於您主動提供的個人資訊，這些連結的其他網站有其個別的隱私權保護政策，其對資料蒐集、處理及利用不適用本政策，「新北校園通」亦不負任何連帶責任。\n" +
                "\t</span>\n" +
                "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                "\t\t二、個人資料蒐集之目的、資料類別及利用方式<br>\n" +
                "\t\t「新北校園通」根據目前所提供的各類服務項目(例如簡訊驗證、個人資料管理、推播通知、公告查詢等)，及後續新增的服務項目，因該服務需要而請您提姓名、身分證字號、電子信箱、聯絡電話等個人資料時，\n" +
                "\t\t如屬自由選擇是否提供之個人資料者，您可以自由選擇是否提供，但屬務必提供個人資料始能享有服務者，您如不提供該等資料，則「新北校園通」將無法為您提供相關服務。<br>\n" +
                "\t\t「新北校園通」對於您所提供的個人資料，其蒐集、處理及利用，悉依政府規定之個人資料保護法與相關法令規定辦理，以充分保障您的個人隱私權。\n" +
                "\t</span>\n" +
                "\n" +
                "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                "\t\t三、個人資料利用之地區與期間<br>\n" +
                "\t\t「新北校園通」僅在中華民國境內利用您的個人資料。您在「新北校園通」所提供的個人資料，除於「新北校園通」上另有公告者外，將因應前述個人資料之蒐集目的保存2年。\n" +
                "\t</span>\n" +
                "\t<span style=\"padding-left: 2em; text-indent: -2em\">\n" +
                "\t\t四、個人資料權利行使方式<br> \n" +
                "\t\t當您在「新北校園通」提供個人資料後，您可以依據個人資料保護法行使以下權利：<br>\n" +
                "\t\t(一)查詢或請求閱覽<br> \n" +
                "\t\t(二)請求製給複製本<br> \n" +
                "\t\t(三)請求補充或更正<br>\n" +
                "\t\t(四)請求停止蒐集、處理或利用<br> \n" +
                "\t\t(五)請求刪除 請注意您在向「新北校園通」請求刪除個人資料後，「新北校園通」如因該資料之刪除而無法繼續提供服務時，您將無法再享有該項服務之提供。<br> \n" +
                "\t\t「新北校園通」之個人資料如有以下情形之一者，將以停止蒐集、處理或利用個人資料之方式代替刪除個人資料：<br>\n" +
                "\t\t(1)有法令規定或契約約定之保存期限<br> \n" +
                "\t\t(2)有理由足認刪除將侵害當事人值得保護之利益<br>\n" +
                "\t\t(3)其他不能刪除之正當事由 若您要行使相關之權利請於上班時間聯絡(00)5550-0100 #40 或使用24小時傳真服務專線：(00)5550-0199\n" +
                "<h3>【隱私權及資訊安全政策之修訂】</h3>\n" +
                "\t考量網際網路未來發展難以預見的因素，為使隱私權及資訊安全政策更趨完善，「新北校園通」將視情況需要隨時修訂相關條文，\n" +
                "\t以確實做到隱私權之保障及資訊安全維護之責任。同時，有任何之修改時，我們將在網站上刊登明確之告示，以提醒使用者來閱讀相關之政策修訂。\n" +
                "<h3>【隱私權及資訊安全政策之詢問】</h3>\n" +
                "\t您對「新北校園通」的隱私權及資訊安全政策有任何疑問，請於上班時間聯絡「新北校園通」：(00)5550-0100#40、使用24小時傳真服務專線：(00)5550-0199 或來信至公司電子信箱service@schoolapp.example\n" +
                "<h3>【設備權限使用說明】</h3>\n" +
                "\t「新北校園通」的服務過程中，會需向設備請求服務功能相關的功能權限，您可以於設備的系統設定中選擇是否允許授予部分或所有權限。各權限的具體使用情況可參考以下說明：<br>" +
                "\t\t(1) 行事曆：可儲存學校行事曆行程至手機裝置中；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(2) 藍芽：可使用APP線上到校刷卡功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(3) 位置：可使用APP線上到校刷卡、地圖通、AI客服推薦附近點位；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(4) 相片：可使用APP上傳附件功能從手機相片中選擇，如請假附檔、電子聯絡簿附檔等等；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(5) 相機：可使用APP直接用相機拍照，提供附件上傳或是掃描QRCode，如請假附檔、電子聯絡簿附檔、掃碼登入等等；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(6) 儲存(媒體/檔案)：可使用APP附件上傳、儲存相片、資料暫存等功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(7) 麥克風：可使用麥克風與AI對話的功能；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(8) 通知：可使用APP接收各種推播如到校刷卡、請假簽核等等的訊息；可不允許授權，僅影響對應功能，不影響APP其他功能。<br>" +
                "\t\t(9) 網路：啟用連網功能，即時讀取及更新學校資料；可不允許授權，影響APP內容無法讀取與更新，無法正常使用APP。</span>" +
                "</body>";
        // Html.fromHtml converts the markup into a styled Spanned, which replaces whatever text
        // the layout gave contentText.
        contentText.setText( Html.fromHtml(htmlText)) ;
    }
}
