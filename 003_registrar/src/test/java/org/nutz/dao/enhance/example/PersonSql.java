/*
 * Returns SQL text whose positional placeholders the DAO fills from the call's arguments, not from
 * these parameters.
 */
package org.nutz.dao.enhance.example;

/** SQL built at run time, for @CustomProvider. */
public class PersonSql {

    public static String olderThan(int age) {
        return "SELECT * FROM example_person WHERE age > {arg0} ORDER BY id";
    }

    public static String renameAll(String from, String to) {
        return "UPDATE example_person SET name = {arg1} WHERE name = {arg0}";
    }
}
