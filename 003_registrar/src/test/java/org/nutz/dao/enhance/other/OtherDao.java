package org.nutz.dao.enhance.other;

import org.nutz.dao.enhance.annotation.Dao;
import org.nutz.dao.enhance.annotation.Query;

/** A @Dao interface outside the example application's package: no bean of it. */
@Dao
public interface OtherDao {

    @Query("SELECT 1")
    int one();
}
