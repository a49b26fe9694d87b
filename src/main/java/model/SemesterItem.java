package model;

/** One school year and semester, e.g. year "113" and semester "2". */
public class SemesterItem {

    private final String year;
    private final String sem;

    public SemesterItem(String year, String sem) {
        this.year = year;
        this.sem = sem;
    }

    public String getYear() { return year; }

    public String getSem() { return sem; }
}
