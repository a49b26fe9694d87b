package data;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import account.AccountManager;
import model.StudentInfo;
import model.UserProfile;

/**
 * The signed-in account's students (a parent's children, a teacher's classes), as its profile
 * lists them under "students" (see StudentInfo), looked up by their ids or by class.
 */
public class StudentRepository {

    private static final StudentRepository INSTANCE = new StudentRepository();

    private int currentStudent;

    public static StudentRepository getInstance() { return INSTANCE; }
    public static StudentRepository getInstance(Context context) { return INSTANCE; }
    public static StudentRepository from(Context context) { return INSTANCE; }

    /** All the account's students, in the order the server listed them. */
    public List<StudentInfo> getAll() {
        List<StudentInfo> students = new ArrayList<>();
        UserProfile user = AccountManager.getInstance().getUserProfile();
        JSONArray list = user == null ? new JSONArray() : user.getList("students");
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i) != null) {
                students.add(new StudentInfo(list.optJSONObject(i)));
            }
        }
        return students;
    }

    private StudentInfo find(String key, String value) {
        for (StudentInfo student : getAll()) {
            String own = "pid".equals(key) ? student.getPid() : student.getJson().optString(key);
            if (!own.isEmpty() && own.equals(value)) {
                return student;
            }
        }
        return null;
    }

    /** The student with this stdid, or null. */
    public StudentInfo findById(String stdid) { return find("stdid", stdid); }
    public StudentInfo findById(int stdid) { return findById(String.valueOf(stdid)); }
    public StudentInfo findByStudentId(String stdid) { return findById(stdid); }
    public StudentInfo findByStdId(String stdid) { return findById(stdid); }
    public StudentInfo getStudent(String stdid) { return findById(stdid); }
    public StudentInfo getStudent(int stdid) { return findById(stdid); }

    /** A parent's child with this stdid, or null. */
    public StudentInfo getChild(String stdid) { return findById(stdid); }

    public StudentInfo findByIdno(String idno) { return find("idno", idno); }
    public StudentInfo findStudent(String idno) { return findByIdno(idno); }
    public StudentInfo getByIdno(String idno) { return findByIdno(idno); }

    /** The student whose health-record person id (pid) this is, or null. */
    public StudentInfo findByPid(String pid) { return find("pid", pid); }

    public StudentInfo findByStudentNo(String stdno) { return find("stdno", stdno); }

    /** The student whose student card (cardno) this is, or null. */
    public StudentInfo findByCardId(String cardno) { return find("cardno", cardno); }

    /** The students of one class (grade "3", class "05"), by seat number. */
    public List<StudentInfo> getStudents(String grade, String classNo) {
        List<StudentInfo> students = new ArrayList<>();
        for (StudentInfo student : getAll()) {
            if (student.getGrade().equals(grade) && student.getClassNo().equals(classNo)) {
                students.add(student);
            }
        }
        students.sort(Comparator.comparingInt(s -> seat(s.getSeatNo())));
        return students;
    }

    public List<StudentInfo> getClassStudents(String grade, String classNo) { return getStudents(grade, classNo); }

    private static int seat(String seatNo) {
        try {
            return Integer.parseInt(seatNo.trim());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    /** The student whose records a screen has open. */
    public void setCurrentStudent(int stdid) {
        currentStudent = stdid;
    }
}
