package model;

/** A category the user searched the education map by, kept as a tag: its code (no) and name. */
public class TagItem {

    private final String no;
    private final String name;
    private final String time;

    public TagItem(String no, String name, String time) {
        this.no = no;
        this.name = name;
        this.time = time;
    }

    public String getNo() { return no; }
    public String getName() { return name; }
    public String getTime() { return time; }
}
