package common;

import java.util.Locale;

import data.ModuleManager;
import model.ModuleInfo;

/** The education-point screens' words: the points' name as the school calls its module, and point counts. */
public final class SchoolTitleProvider {

    private SchoolTitleProvider() {
    }

    /** The name of the account's education-point module (app-edu-point), "教育點數" without one. */
    public static String getTitle() {
        ModuleInfo module = ModuleManager.getInstance().getModule("app-edu-point");
        return module == null || module.getName().isEmpty() ? "教育點數" : module.getName();
    }

    /** A count with thousands separators: 12345 gives "12,345". */
    public static String formatNumber(int count) {
        return String.format(Locale.US, "%,d", count);
    }
}
