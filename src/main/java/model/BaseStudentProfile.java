package model;

/** What every kind of student record tells: the student's name (StudentInfo is one). */
public abstract class BaseStudentProfile {

    public abstract String getName();
}
