package config;

/**
 * The app's shared settings of the moment, as static fields that the screens read and write.
 */
public final class AppConfig {

    /**
     * The user's answer to the last web-login authorisation asked from a message (true: accepted),
     * read when the server's answer ("web_postLoginAuth") comes back.
     */
    public static boolean authorizeAccepted;

    /** Library module: address prefix of a relative book-cover path (the school server's). */
    public static String imageBaseUrl = "";
    /** Library module: hot books by grade year ("all" first), filled by LibHotActivity. */
    public static java.util.List<String> yearList = new java.util.ArrayList<>();
    public static java.util.Map<String, org.json.JSONArray> hotBooksByYear = new java.util.HashMap<>();
    /** Library module: the suitability levels, indexed by a book's book_sr. */
    public static String[] fitLabels = {"未分級", "低年級", "中年級", "高年級", "國中", "高中"};

    /** Library module: the tag text of a grade year ("all" reads 全部). */
    public static String yearLabel(String year) {
        return "all".equals(year) ? "全部" : year + "年級";
    }

    /**
     * Library module: fills a book row (R.layout.item_book: img_book, tv_title, tv_auth, tv_isbn,
     * tv_memo, tv_tag) from a book's JSON; hotYear, when given, shows as the row's tag; withMemo
     * shows the book's bk_memo.
     */
    public static void bindBookView(android.content.Context ctx, android.view.View view,
            org.json.JSONObject book, int mode, String hotYear, boolean withMemo) {
        setText(view, tw.com.ischool.ntpc.R.id.tv_title, book.optString("name_book"));
        setText(view, tw.com.ischool.ntpc.R.id.tv_auth, book.optString("name_auth"));
        setText(view, tw.com.ischool.ntpc.R.id.tv_isbn, "ISBN " + book.optString("no_isbn"));
        setText(view, tw.com.ischool.ntpc.R.id.tv_tag, hotYear == null || hotYear.isEmpty() ? "" : yearLabel(hotYear));
        setText(view, tw.com.ischool.ntpc.R.id.tv_memo, withMemo ? book.optString("bk_memo") : "");
        android.view.View memo = view.findViewById(tw.com.ischool.ntpc.R.id.linear_memo);
        if (memo != null) memo.setVisibility(withMemo && !book.optString("bk_memo").isEmpty() ? android.view.View.VISIBLE : android.view.View.GONE);
        android.widget.ImageView cover = view.findViewById(tw.com.ischool.ntpc.R.id.img_book);
        String src = book.has("photo_path") ? book.optString("photo_path") : book.optString("bok_img");
        if (cover != null && !src.isEmpty()) {
            com.bumptech.glide.Glide.with(ctx).load(src.startsWith("http") ? src : imageBaseUrl.concat(src))
                    .placeholder(tw.com.ischool.ntpc.R.drawable.icon_book_default).into(cover);
        }
    }

    /** Library module: as bindBookView. */
    public static void loadBookCover(android.content.Context ctx, android.view.View view,
            org.json.JSONObject book, int mode, String hotYear, boolean withMemo) {
        bindBookView(ctx, view, book, mode, hotYear, withMemo);
    }

    private static void setText(android.view.View view, int id, String text) {
        android.view.View v = view.findViewById(id);
        if (v instanceof android.widget.TextView) ((android.widget.TextView) v).setText(text);
    }

    /** Library module: the note on the book-suitability levels. */
    public static void showInfoDialog(android.content.Context ctx) {
        new androidx.appcompat.app.AlertDialog.Builder(ctx).setTitle("說明")
                .setMessage("依書籍適讀分級統計本校館藏冊數，點選分級可查看該級書單。")
                .setPositiveButton("確定", null).show();
    }

    private AppConfig() {
    }
}
