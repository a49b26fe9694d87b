/*
 * Holds one student row for the lesson plan by extending StudentInfo and adds a free-text note and
 * a name; the constructor fills only the inherited fields, through their setters.
 */
package tw.com.gartavan.app.scss12.schapp.models.lsnmgt;

import model.StudentInfo;

public class LsnmgtPlanItem extends StudentInfo {
    /**
     * Starts as an empty string, so getNote returns non-null until setNote is called; name has no
     * initial value and stays null until setName.
     */
    String note = "";
    String name;

    public LsnmgtPlanItem(String seq,
                          String clsno,
                          Integer stdno,
                          String stdno2,
                          String stdcname,
                          String stdsex,
                          String classname) {
        setSeq(seq);
        setClsno(clsno);
        setStdno(stdno);
        setStdno2(stdno2);
        setStdcname(stdcname);
        setStdsex(stdsex);
        setClassname(classname);
    }

    public String getName() {
        return name;
    }

    public String getNote() {
        return note;
    }

    public void setName(String newName) {
        name = newName;
    }

    public void setNote(String newNote) {
        note = newNote;
    }
}
