package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import account.AccountManager;
import model.StudentInfo;

@RunWith(RobolectricTestRunner.class)
public class StudentRepositoryTest {

    private static JSONObject student(int stdid, String name, String year, String clsno, String seatno) throws JSONException {
        return new JSONObject().put("stdid", String.valueOf(stdid)).put("idno", "F" + stdid).put("name", name)
                .put("year", year).put("clsno", clsno).put("seatno", seatno);
    }

    @Test
    public void studentsAndClassesAreFoundByTheirKeys() throws JSONException {
        AccountManager.getInstance().setUser(new JSONObject().put("usertype", "sch")
                .put("students", new JSONArray()
                        .put(student(11, "陳一", "3", "05", "12"))
                        .put(student(12, "林二", "3", "06", "1"))
                        .put(student(13, "張三", "3", "05", "2").put("pid", "p13")))
                .put("classes", new JSONArray()
                        .put(new JSONObject().put("clsno", "305").put("clsname", "三年五班").put("grade", "3"))
                        .put(new JSONObject().put("clsno", "306").put("clsname", "三年六班").put("grade", "3"))
                        .put(new JSONObject().put("clsno", "701").put("clsname", "七年一班").put("grade", "7"))));
        StudentRepository students = StudentRepository.getInstance();

        assertEquals("陳一", students.findById(11).getName());
        assertEquals("林二", students.getChild("12").getName());
        assertEquals("林二", students.findByIdno("F12").getName());
        assertEquals("the pid where one is given", "張三", students.findByPid("p13").getName());
        assertEquals("else the stdid", "陳一", students.findByPid("11").getName());
        assertNull(students.findById("99"));
        assertNull(students.findByIdno(""));

        // A class: grade "3" and class "05", by seat number.
        List<StudentInfo> class305 = students.getStudents("3", "05");
        assertEquals(Arrays.asList("張三", "陳一"), Arrays.asList(class305.get(0).getName(), class305.get(1).getName()));
        assertEquals(students.findById(13), class305.get(0));

        ClassNameLookup classes = ClassNameLookup.getInstance();
        StudentInfo first = class305.get(0);
        assertEquals("三年五班", classes.findByCode(first.getGrade() + first.getClassNo()).getName());
        assertEquals("七年一班", classes.findClass(701).getName());
        assertEquals("", classes.getClassName("999"));
        assertEquals(Arrays.asList("3", "7"), classes.getGradeCodes());
    }
}
