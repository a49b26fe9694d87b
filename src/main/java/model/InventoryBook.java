package model;

/**
 * One book of a library inventory (盤點) as NationalLibDb keeps it: its row id, book number,
 * title, group, place, shelf (排架號), status ("" not yet inventoried, "1" present, "3" needs
 * repair, "4" scrapped) and the time it was inventoried (yyyyMMddHHmmss, "" before).
 */
public class InventoryBook {

    private final long id;
    private final String bookNo;
    private final String name;
    private final String group;
    private final String place;
    private final String shelf;
    private final String status;
    private final String checkTime;

    public InventoryBook(long id, String bookNo, String name, String group, String place, String shelf,
                         String status, String checkTime) {
        this.id = id;
        this.bookNo = bookNo;
        this.name = name;
        this.group = group;
        this.place = place;
        this.shelf = shelf;
        this.status = status;
        this.checkTime = checkTime;
    }

    public long getId() { return id; }
    public String getBookNo() { return bookNo; }
    public String getName() { return name; }
    public String getGroup() { return group; }
    public String getPlace() { return place; }
    public String getShelf() { return shelf; }
    public String getStatus() { return status; }
    public String getCheckTime() { return checkTime; }

    @Override
    public String toString() {
        return bookNo + " " + name + " " + status;
    }
}
