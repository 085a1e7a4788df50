/*
 * Prints what each method of the PersonDao bean returns when run against the configured database.
 * main starts NutzBoot through NbApp and, only if execute() succeeds, takes this bean from the Ioc
 * container, runs show() and shuts down. The three fields are injected by the container, so show()
 * and prepare() need the instance from Ioc, not one made with new. show() runs its calls in a
 * fixed order, and each printed value depends on the rows that the earlier calls left.
 */
package org.nutz.dao.enhance.example;

import java.util.Arrays;
import java.util.Collections;

import org.nutz.boot.NbApp;
import org.nutz.dao.Dao;
import org.nutz.dao.Sqls;
import org.nutz.dao.enhance.config.DaoProperties;
import org.nutz.dao.enhance.registrar.util.DaoPropertiesUtil;
import org.nutz.dao.pager.Pager;
import org.nutz.ioc.impl.PropertiesProxy;
import org.nutz.ioc.loader.annotation.Inject;
import org.nutz.ioc.loader.annotation.IocBean;
import org.nutz.json.Json;
import org.nutz.json.JsonFormat;

/**
 * Example NutzBoot application: its @Dao interface PersonDao is a bean, run on the database of
 * application.properties. Prints what each method returns.
 */
@IocBean
public class ExampleApplication {

    @Inject
    private PersonDao personDao;

    @Inject
    private Dao dao;

    @Inject
    private PropertiesProxy conf;

    /** A fresh table and the stored procedure of PersonDao.stats. */
    public void prepare() {
        // Passing true drops example_person if it exists before creating it from Person, so rows
        // from earlier runs don't carry over.
        dao.create(Person.class, true);
        // Without the drop, a second prepare() would fail because the procedure already exists.
        dao.execute(Sqls.create("DROP PROCEDURE IF EXISTS example_person_stats"));
        // The procedure sets total to the count of rows with age >= min_age and oldest to the name
        // with the highest age; PersonDao.stats reads both back by these names.
        dao.execute(Sqls.create("CREATE PROCEDURE example_person_stats(IN min_age INT, OUT total INT, OUT oldest VARCHAR(64))"
                                + " BEGIN"
                                + " SELECT COUNT(*) INTO total FROM example_person WHERE age >= min_age;"
                                + " SELECT name INTO oldest FROM example_person ORDER BY age DESC LIMIT 1;"
                                + " END"));
    }

    public void show() {
        DaoProperties properties = DaoPropertiesUtil.toDaoProperties(conf);
        System.out.println("DaoProperties: enableDdl=" + properties.isEnableDdl() + ", defaultVarcharWidth="
                           + properties.getDefaultVarcharWidth());
        prepare();
        System.out.println("insert (generated key): " + personDao.insert(new Person("ann", 31)));
        System.out.println("insertAll (loopFor): " + personDao.insertAll(Arrays.asList(new Person("ben", 17),
                new Person("cai", 45), new Person("dan", 22), new Person("eve", 38))));
        System.out.println("all: " + personDao.all());
        System.out.println("setAge: " + personDao.setAge("dan", 23));
        System.out.println("byName: " + personDao.byName("dan") + ", unknown: " + personDao.byName("zoe"));
        System.out.println("records: " + Json.toJson(personDao.records(Collections.singletonMap("age", 30)), JsonFormat.compact()));
        // The rows are ann 31, ben 17, cai 45, dan 23 and eve 38, so only ben is under 18 and this
        // prints 1.
        System.out.println("deleteYoungerThan 18: " + personDao.deleteYoungerThan(18));
        System.out.println("count: " + personDao.count());
        // This is page 2 with 2 rows per page. Of the four remaining rows in id order (ann, cai,
        // dan, eve), it holds dan(23) and eve(38), and the record count is 4.
        Pager pager = new Pager(2, 2);
        System.out.println("page 2 of 2: " + personDao.page(pager) + ", record count " + pager.getRecordCount());
        // With a minimum age of 30, ann, cai and eve count, so total is 3 and oldest is cai.
        System.out.println("stats (OUT values): " + personDao.stats(30));
        System.out.println("olderThan 30 (provider): " + personDao.olderThan(30));
        // Concatenation runs left to right, so rename has already run when all() is called, and
        // the list shows eva.
        System.out.println("rename (provider): " + personDao.rename("eve", "eva") + " -> " + personDao.all());
    }

    public static void main(String[] args) {
        NbApp app = new NbApp(ExampleApplication.class).setArgs(args);
        if (app.execute()) {
            app.getAppContext().getIoc().get(ExampleApplication.class).show();
            app.shutdown();
        }
    }
}
