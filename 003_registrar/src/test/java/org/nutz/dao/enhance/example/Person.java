/*
 * Maps a row of example_person. The database assigns id, and the DAO fills name and age. toString
 * gives name(age), the form that the test's lists compare.
 */
package org.nutz.dao.enhance.example;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Id;
import org.nutz.dao.entity.annotation.Table;

@Table("example_person")
public class Person {

    @Id
    private long id;

    @Column
    private String name;

    @Column
    private int age;

    public Person() {
    }

    public Person(String name, int age) {
        this.name = name;
        this.age = age;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getAge() {
        return age;
    }

    @Override
    public String toString() {
        return name + "(" + age + ")";
    }
}
