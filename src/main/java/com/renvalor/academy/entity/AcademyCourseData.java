/*
 * Holds one course id from ac_course, fixed at construction.
 */
package com.renvalor.academy.entity;

/**
 * A row of ac_course.
 */
public class AcademyCourseData {
    private final int courseId;

    public AcademyCourseData(int courseId) {
        this.courseId = courseId;
    }

    public int getCourseId() {
        return courseId;
    }
}
