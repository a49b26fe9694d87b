package data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import model.SemesterItem;

/** The school years and semesters that a screen lets the user pick, the current one first. */
public class SemesterRepository {

    private static final SemesterRepository INSTANCE = new SemesterRepository();

    public static SemesterRepository getInstance(Context context) { return INSTANCE; }

    /**
     * count semesters going back from year/sem: count "4", year "113" and sem "1" give 113-1,
     * 112-2, 112-1, 111-2. A year or semester that is no number gives only that one.
     */
    public List<SemesterItem> getSemesters(String count, String year, String sem) {
        List<SemesterItem> items = new ArrayList<>();
        try {
            int y = Integer.parseInt(year.trim());
            int s = Integer.parseInt(sem.trim());
            for (int i = 0; i < Integer.parseInt(count.trim()); i++) {
                items.add(new SemesterItem(String.valueOf(y), String.valueOf(s)));
                if (s == 2) {
                    s = 1;
                } else {
                    s = 2;
                    y--;
                }
            }
        } catch (RuntimeException e) {
            items.clear();
            items.add(new SemesterItem(year, sem));
        }
        return items;
    }
}
