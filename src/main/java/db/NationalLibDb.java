package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import model.InventoryBook;

/**
 * The device's copy of the library inventories (national_lib.db, table inventory_book): per
 * inventory (checkno) its books, each with its box (boxid), and what the inventory recorded
 * (status, shelf, check_time). A book is inventoried once it has a check_time.
 */
public class NationalLibDb extends SQLiteOpenHelper {

    public static final String NAME = "national_lib.db";
    public static final String TABLE = "inventory_book";
    private static final String COLUMNS = "_id, no_book, name, bk_grp, bk_place, shelf, status, check_time";

    private static NationalLibDb instance;

    /** The books of one search, as greenDAO-style callers read them (list()). */
    public static class BookQuery {
        private final List<InventoryBook> books;

        BookQuery(List<InventoryBook> books) {
            this.books = books;
        }

        public List<InventoryBook> list() {
            return books;
        }
    }

    public static synchronized NationalLibDb getInstance(Context context) {
        if (instance == null) {
            instance = new NationalLibDb(context.getApplicationContext());
        }
        return instance;
    }

    private NationalLibDb(Context context) {
        super(context, NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, checkno TEXT NOT NULL,"
                + " no_book TEXT NOT NULL, name TEXT, bk_grp TEXT, bk_place TEXT, boxid TEXT,"
                + " shelf TEXT NOT NULL DEFAULT '', status TEXT NOT NULL DEFAULT '', check_time TEXT NOT NULL DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private List<InventoryBook> query(String where, String[] args, String limit) {
        List<InventoryBook> books = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM " + TABLE + " WHERE " + where
                + " ORDER BY _id" + (limit == null ? "" : " LIMIT " + limit), args)) {
            while (c.moveToNext()) {
                books.add(new InventoryBook(c.getLong(0), c.getString(1), c.getString(2), c.getString(3),
                        c.getString(4), c.getString(5), c.getString(6), c.getString(7)));
            }
        }
        return books;
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }

    /** The book numbered noBook in inventory checkNo. */
    public BookQuery findBook(String checkNo, String noBook) {
        return new BookQuery(query("checkno = ? AND no_book = ?", new String[]{orEmpty(checkNo), orEmpty(noBook)}, null));
    }

    /** The book whose code (its number) is code in inventory checkNo. */
    public List<InventoryBook> findByCode(String code, String checkNo) {
        return findBook(checkNo, code).list();
    }

    /** The books in box boxId in inventory checkNo. */
    public List<InventoryBook> getBoxBooks(String boxId, String checkNo) {
        return query("checkno = ? AND boxid = ?", new String[]{orEmpty(checkNo), orEmpty(boxId)}, null);
    }

    /**
     * A page of inventory checkNo's books: all (status null), the inventoried ("1") or the not yet
     * inventoried ("2").
     */
    public List<InventoryBook> getBooks(String checkNo, String status, int limit, int offset) {
        String where = "checkno = ?";
        if ("1".equals(status)) {
            where += " AND check_time <> ''";
        } else if ("2".equals(status)) {
            where += " AND check_time = ''";
        }
        return query(where, new String[]{orEmpty(checkNo)}, Math.max(0, limit) + " OFFSET " + Math.max(0, offset));
    }

    /** Inventory checkNo's counts: all books, inventoried, not yet inventoried. */
    public long[] getCounts(String checkNo) {
        long[] counts = new long[3];
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*), COALESCE(SUM(check_time <> ''), 0) FROM "
                + TABLE + " WHERE checkno = ?", new String[]{orEmpty(checkNo)})) {
            if (c.moveToFirst()) {
                counts[0] = c.getLong(0);
                counts[1] = c.getLong(1);
            }
        }
        counts[2] = counts[0] - counts[1];
        return counts;
    }

    /** Records book id as inventoried at time with status; a blank shelf keeps the one it has. */
    public void updateRecord(long id, String time, String status, String shelf) {
        ContentValues values = new ContentValues();
        values.put("check_time", orEmpty(time));
        values.put("status", orEmpty(status));
        if (shelf != null && !shelf.isEmpty()) {
            values.put("shelf", shelf);
        }
        getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{String.valueOf(id)});
    }
}
