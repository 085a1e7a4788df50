/*
 * Starts the example application once for the whole class, takes its PersonDao bean from the Ioc
 * container, and checks each kind of annotated method against the real database. Before each test,
 * prepare() recreates the table, so every test starts with no rows and the expected counts and
 * lists rely on that. Lists are compared as name(age) strings built through Person.toString. The
 * last test checks the DaoProperties built from configuration, including its default width and the
 * rejection of zero.
 */
package org.nutz.dao.enhance.registrar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.nutz.boot.NbApp;
import org.nutz.dao.enhance.config.DaoProperties;
import org.nutz.dao.enhance.example.ExampleApplication;
import org.nutz.dao.enhance.example.Person;
import org.nutz.dao.enhance.example.PersonDao;
import org.nutz.dao.enhance.registrar.util.DaoPropertiesUtil;
import org.nutz.dao.entity.Record;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.Ioc;
import org.nutz.ioc.impl.PropertiesProxy;

/** The example application, started as NutzBoot starts it, on the local MariaDB. */
public class DaoRegistrarTest {
    static NbApp app;
    static Ioc ioc;
    static PersonDao personDao;

    @BeforeClass
    public static void start() {
        app = new NbApp(ExampleApplication.class);
        assertTrue(app.execute());
        ioc = app.getAppContext().getIoc();
        personDao = ioc.get(PersonDao.class, "personDao");
    }

    @AfterClass
    public static void stop() {
        app.shutdown();
    }

    @Before
    public void freshTable() {
        // Without this, rows from one test would change the counts and lists of the next.
        ioc.get(ExampleApplication.class).prepare();
    }

    static List<String> people() {
        return names(personDao.all());
    }

    static List<String> names(List<Person> people) {
        return people.stream().map(String::valueOf).collect(Collectors.toList());
    }

    @Test
    public void onlyDaoInterfacesOfTheApplicationPackageAreBeans() {
        assertTrue(ioc.has("personDao"));
        // OtherDao lies outside the example application's package and gets no bean.
        assertFalse(ioc.has("otherDao"));
    }

    @Test
    public void insertReturnsTheGeneratedKey() {
        long first = personDao.insert(new Person("ann", 31));
        // Keys follow one another: ben gets first + 1, and the two keys from the loop get first +
        // 2 and first + 3.
        assertEquals(first + 1, personDao.insert(new Person("ben", 17)));
        assertEquals(Arrays.asList(first + 2, first + 3), personDao.insertAllKeys(Arrays.asList(new Person("cai", 5), new Person("dan", 6))));
        assertEquals(Arrays.asList("ann(31)", "ben(17)", "cai(5)", "dan(6)"), people());
    }

    @Test
    public void loopForRunsTheStatementForEachElement() {
        assertEquals(3, personDao.insertAll(Arrays.asList(new Person("a", 1), new Person("b", 2), new Person("c", 3))));
        assertEquals(0, personDao.insertAll(Collections.<Person>emptyList()));
        assertEquals(Arrays.asList("a(1)", "b(2)", "c(3)"), people());
    }

    @Test
    public void updateAndDeleteReturnTheirCounts() {
        personDao.insertAll(Arrays.asList(new Person("a", 10), new Person("b", 20), new Person("c", 30)));
        assertEquals(1, personDao.setAge("b", 21));
        assertEquals(0, personDao.setAge("zz", 1));
        // After the update the ages are 10, 21 and 30, so a and b are under 25 and 2 rows go.
        assertEquals(2, personDao.deleteYoungerThan(25));
        assertEquals(Arrays.asList("c(30)"), people());
    }

    @Test
    public void queriesReturnEntitiesRecordsAndValues() {
        personDao.insertAll(Arrays.asList(new Person("a", 10), new Person("b", 20)));
        assertEquals("b(20)", String.valueOf(personDao.byName("b")));
        // The name holds a quote, $ and @, and the query must still run and return null.
        assertNull(personDao.byName("it's $me@"));
        // Of the ages 10 and 20, only b has an age of at least 15.
        List<Record> records = personDao.records(Collections.singletonMap("age", 15));
        assertEquals(1, records.size());
        assertEquals("b", records.get(0).getString("name"));
        assertEquals(2, personDao.count());
        assertEquals(Arrays.asList("a", "b"), personDao.names());
    }

    @Test
    public void pagedQueryCountsItsRecords() {
        personDao.insertAll(Arrays.asList(new Person("a", 1), new Person("b", 2), new Person("c", 3)));
        Pager pager = new Pager(2, 2);
        // With 3 rows and 2 per page, page 2 holds only the third row, and the page count is 2.
        assertEquals(Arrays.asList("c(3)"), names(personDao.page(pager)));
        assertEquals(3, pager.getRecordCount());
        assertEquals(2, pager.getPageCount());
    }

    @Test
    public void storedProcedureReturnsItsOutValues() {
        personDao.insertAll(Arrays.asList(new Person("a", 10), new Person("b", 50), new Person("c", 30)));
        Map<String, Object> expected = new LinkedHashMap<>();
        // With ages 10, 50 and 30 and a minimum of 20, two rows count and b is the oldest. Because
        // Integer.equals is false for a Long, the total must come back as an Integer.
        expected.put("total", 2);
        expected.put("oldest", "b");
        assertEquals(expected, personDao.stats(20));
    }

    @Test
    public void providerSqlRunsAsQueryOrUpdate() {
        personDao.insertAll(Arrays.asList(new Person("a", 10), new Person("b", 50)));
        // Only b's age of 50 is above 20.
        assertEquals(Arrays.asList("b(50)"), names(personDao.olderThan(20)));
        assertEquals(1, personDao.rename("a", "x"));
        assertEquals(Arrays.asList("x(10)", "b(50)"), people());
    }

    @Test
    public void daoPropertiesComeFromTheSettingsAndNeedAWidth() {
        PropertiesProxy conf = ioc.get(PropertiesProxy.class, "conf");
        DaoProperties properties = DaoPropertiesUtil.toDaoProperties(conf);
        assertTrue(properties.isEnableDdl());
        assertFalse(properties.isMigrationDel());
        assertTrue(properties.isForceHumpColumnName());
        assertEquals(128, properties.getDefaultVarcharWidth());
        // With no settings at all, the width still comes out as 128.
        assertEquals(128, DaoPropertiesUtil.toDaoProperties(new PropertiesProxy()).getDefaultVarcharWidth());
        PropertiesProxy zero = new PropertiesProxy();
        zero.put("nutzdao.enhance.defaultVarcharWidth", "0");
        // fail() throws AssertionError, which the RuntimeException catch does not take, so a call
        // that doesn't throw still fails the test.
        try {
            DaoPropertiesUtil.toDaoProperties(zero);
            fail();
        } catch (RuntimeException e) {
            assertEquals("defaultVarcharWidth = [0] 参数不正确!!", e.getMessage());
        }
    }
}
