package com.dalretec.scopenhelper.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One account of the course site: name, user and password, the course names and the five
 * counters per course that its runner last read, and the courses the user unchecked. Saved as
 * JSON by CommonObj.
 */
public class Data {
    private String name;
    private String user;
    private String pass;
    private List<String> classNames;
    private Map<String, Integer[]> times = new HashMap<String, Integer[]>();
    private Set<String> excudeClasses = new HashSet<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public List<String> getClassNames() {
        return classNames;
    }

    public void setClassNames(List<String> classNames) {
        this.classNames = classNames;
    }

    public void setTimes(Map<String, Integer[]> times) {
        this.times = times;
    }

    /**
     * The five counters of a course, or null when none were read for it.
     */
    public Integer[] getTime(String className) {
        return times.get(className);
    }

    /**
     * True when the user unchecked this course, so the runner passes it by.
     */
    public boolean skip(String className) {
        return excudeClasses.contains(className);
    }

    public void addExcudeClass(String className) {
        excudeClasses.add(className);
    }

    public void removeExcudeClass(String className) {
        excudeClasses.remove(className);
    }
}
