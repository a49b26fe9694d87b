package manager;

import data.StudentRepository;
import model.StudentInfo;

/** The signed-in account's students, looked up by student id (the student-data review screens' rows). */
public class StudentManager {

    private static final StudentManager INSTANCE = new StudentManager();

    public static StudentManager getInstance() { return INSTANCE; }

    /** The student with this stdid, or null. */
    public StudentInfo getStudent(int stdid) {
        return StudentRepository.getInstance().getStudent(stdid);
    }
}
