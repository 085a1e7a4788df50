/*
 * Declares database operations only as annotated methods, and the registrar turns them into a
 * bean. Brace placeholders are filled from the arguments: by @Param name, with dotted paths into
 * beans or maps, or by position as arg0 and arg1 when a parameter has no @Param. The return type
 * decides the result: a row count, generated keys, an entity, a list of entities, Records or
 * column values, or a map of OUT values.
 */
package org.nutz.dao.enhance.example;

import java.sql.Types;
import java.util.List;
import java.util.Map;

import org.nutz.dao.enhance.annotation.CallStoredProcedure;
import org.nutz.dao.enhance.annotation.CustomProvider;
import org.nutz.dao.enhance.annotation.Dao;
import org.nutz.dao.enhance.annotation.Delete;
import org.nutz.dao.enhance.annotation.Insert;
import org.nutz.dao.enhance.annotation.Param;
import org.nutz.dao.enhance.annotation.Query;
import org.nutz.dao.enhance.annotation.Update;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;

@Dao
public interface PersonDao {

    @Insert(value = "INSERT INTO example_person(name, age) VALUES({p.name}, {p.age})", returnGeneratedKeys = true)
    long insert(@Param("p") Person person);

    /**
     * loopFor runs the statement once for each element, bound as p, and returns the total of
     * affected rows. An empty list returns 0.
     */
    @Insert(value = "INSERT INTO example_person(name, age) VALUES({p.name}, {p.age})", loopFor = "p")
    int insertAll(@Param("p") List<Person> people);

    /**
     * Returns one generated key per element, in list order.
     */
    @Insert(value = "INSERT INTO example_person(name, age) VALUES({p.name}, {p.age})", loopFor = "p", returnGeneratedKeys = true)
    List<Long> insertAllKeys(@Param("p") List<Person> people);

    @Update("UPDATE example_person SET age = {age} WHERE name = {name}")
    int setAge(@Param("name") String name, @Param("age") int age);

    @Delete("DELETE FROM example_person WHERE age < {arg0}")
    int deleteYoungerThan(int age);

    @Query("SELECT * FROM example_person ORDER BY id")
    List<Person> all();

    /**
     * When no row matches, the result is null.
     */
    @Query("SELECT * FROM example_person WHERE name = {name}")
    Person byName(@Param("name") String name);

    /**
     * criteria.age reads the "age" key of the map argument.
     */
    @Query("SELECT name, age FROM example_person WHERE age >= {criteria.age} ORDER BY id")
    List<Record> records(@Param("criteria") Map<String, Object> criteria);

    @Query("SELECT name FROM example_person ORDER BY id")
    List<String> names();

    @Query("SELECT COUNT(*) FROM example_person")
    int count();

    /**
     * The Pager argument makes countSql fill its record count, and only the requested page is
     * returned.
     */
    @Query(value = "SELECT * FROM example_person ORDER BY id", countSql = "SELECT COUNT(*) FROM example_person")
    List<Person> page(Pager pager);

    /**
     * total is declared as INTEGER, and the test compares it with an Integer.
     */
    @CallStoredProcedure(value = "example_person_stats({arg0})",
            out = {@CallStoredProcedure.Out(name = "total", jdbcType = Types.INTEGER), @CallStoredProcedure.Out(name = "oldest")})
    Map<String, Object> stats(int minAge);

    /**
     * Without methodName, the provider method with the same name, PersonSql.olderThan, supplies
     * the SQL.
     */
    @CustomProvider(type = PersonSql.class)
    List<Person> olderThan(int age);

    @CustomProvider(type = PersonSql.class, methodName = "renameAll")
    int rename(String from, String to);
}
