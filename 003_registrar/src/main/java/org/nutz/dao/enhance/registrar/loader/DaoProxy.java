/*
 * invoke answers Object methods itself. Otherwise it collects the call's arguments into a name map
 * and runs the SQL of the first annotation it finds, checking Query, Insert, Update, Delete,
 * CallStoredProcedure and CustomProvider in that order. Every path goes through parse, which turns
 * placeholders into numbered parameters and records their names. bind then looks each name up and
 * fills its numbered parameter. query picks a result callback from the return type, update handles
 * batches and generated keys, and call builds a CALL with OUT parameters and returns them by name.
 */
package org.nutz.dao.enhance.registrar.loader;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.nutz.castor.Castors;
import org.nutz.dao.Dao;
import org.nutz.dao.DaoException;
import org.nutz.dao.Sqls;
import org.nutz.dao.enhance.annotation.CallStoredProcedure;
import org.nutz.dao.enhance.annotation.CustomProvider;
import org.nutz.dao.enhance.annotation.Delete;
import org.nutz.dao.enhance.annotation.Insert;
import org.nutz.dao.enhance.annotation.Param;
import org.nutz.dao.enhance.annotation.Query;
import org.nutz.dao.enhance.annotation.Update;
import org.nutz.dao.entity.Record;
import org.nutz.dao.impl.sql.NutSql;
import org.nutz.dao.pager.Pager;
import org.nutz.dao.sql.Sql;
import org.nutz.lang.Lang;
import org.nutz.lang.Mirror;
import org.nutz.lang.Strings;

/**
 * @Dao 接口的代理: 在应用的 Dao 上执行方法注解的 SQL。SQL 中的 {name} 或 {name.field} 是语句参数,
 * 取 @Param 同名的参数 (无 @Param 时按位置名为 arg0, arg1 ...), loopFor 语句中 loopFor 名代表当前元素。
 */
class DaoProxy implements InvocationHandler {

    /**
     * Matches {name} or a dotted path such as {user.address.city}. Braces around anything else,
     * such as {} or {a-b}, stay in the SQL as text.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\w+(?:\\.\\w+)*)\\}");

    private final Class<?> type;

    private final Dao dao;

    DaoProxy(Class<?> type, Dao dao) {
        this.type = type;
        this.dao = dao;
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // A proxy routes only equals, hashCode and toString from Object, so the last branch serves
        // toString. None of the three touch the database.
        if (method.getDeclaringClass() == Object.class) {
            if ("equals".equals(method.getName()))
                return proxy == args[0];
            if ("hashCode".equals(method.getName()))
                return System.identityHashCode(proxy);
            return type.getName() + "$DaoProxy";
        }
        // args is null for a method without parameters.
        Object[] values = args == null ? new Object[0] : args;
        Map<String, Object> params = new HashMap<String, Object>();
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < values.length; i++) {
            // A parameter is named by its position unless a @Param annotation gives a name.
            String name = "arg" + i;
            for (Annotation annotation : annotations[i]) {
                if (annotation instanceof Param)
                    name = ((Param) annotation).value();
            }
            params.put(name, values[i]);
        }

        // Because the checks run in this order, a method with several SQL annotations uses the
        // first one found.
        Query query = method.getAnnotation(Query.class);
        if (query != null)
            return query(method, query.value(), query.countSql(), params, values);
        Insert insert = method.getAnnotation(Insert.class);
        if (insert != null)
            return update(method, insert.value(), insert.loopFor(), insert.returnGeneratedKeys(), params);
        Update update = method.getAnnotation(Update.class);
        if (update != null)
            return update(method, update.value(), update.loopFor(), false, params);
        Delete delete = method.getAnnotation(Delete.class);
        if (delete != null)
            return update(method, delete.value(), delete.loopFor(), false, params);
        CallStoredProcedure call = method.getAnnotation(CallStoredProcedure.class);
        if (call != null)
            return call(call, params);
        CustomProvider provider = method.getAnnotation(CustomProvider.class);
        if (provider != null) {
            // A blank methodName means a static method on the provider type with this method's
            // name. It receives the same arguments and returns the SQL text.
            String methodName = Strings.isBlank(provider.methodName()) ? method.getName() : provider.methodName();
            String source = (String) Mirror.me(provider.type()).invoke(null, methodName, values);
            // The parsed text only tells a SELECT from other statements; query and update parse
            // the source again themselves.
            if (Sqls.create(parse(source, new ArrayList<String>())).isSelect())
                return query(method, source, "", params, values);
            return update(method, source, "", false, params);
        }
        throw new DaoException("No SQL annotation on " + method);
    }

    /**
     * 把 {name} 换成语句参数 @p0, @p1 ..., 名字依次放入 names; SQL 原有的 @ 与 $ 按字面保留
     */
    static String parse(String source, List<String> names) {
        // Doubling @ and $ before matching keeps the SQL's own signs literal, and
        // appendReplacement copies the text between matches unchanged. Example: "where id={id} and
        // n={u.name}" gives "where id=@p0  and n=@p1 " with names [id, u.name].
        Matcher matcher = PLACEHOLDER.matcher(source.replace("@", "@@").replace("$", "$$"));
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            // The space after @pN stops a following letter or digit from joining the parameter
            // name, so {a}x becomes "@p0 x".
            matcher.appendReplacement(sb, "@p" + names.size() + " ");
            names.add(matcher.group(1));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Fills p0, p1 ... in the order of names. The first path segment is the loop element when it
     * equals loopFor, otherwise a key of params, and otherwise it throws DaoException; a null
     * loopFor never matches. Later segments read a Map entry or a bean field. A null value stops
     * the walk and binds null, so {u.name} with u null binds null.
     */
    static void bind(Sql sql, List<String> names, Map<String, Object> params, String loopFor, Object element) {
        for (int i = 0; i < names.size(); i++) {
            String[] path = names.get(i).split("\\.");
            Object value;
            if (path[0].equals(loopFor))
                value = element;
            else if (params.containsKey(path[0]))
                value = params.get(path[0]);
            else
                throw new DaoException("No parameter named " + path[0]);
            for (int j = 1; j < path.length && value != null; j++) {
                value = value instanceof Map ? ((Map<?, ?>) value).get(path[j]) : Mirror.me(value).getValue(value, path[j]);
            }
            sql.params().set("p" + i, value);
        }
    }

    private Object query(Method method, String source, String countSql, Map<String, Object> params, Object[] values) {
        List<String> names = new ArrayList<String>();
        Sql sql = Sqls.create(parse(source, names));
        bind(sql, names, params, null, null);
        // For each Pager argument, a non-blank countSql runs first with the same parameters and
        // sets the record count, and then the pager is attached.
        for (Object value : values) {
            if (value instanceof Pager) {
                Pager pager = (Pager) value;
                if (!Strings.isBlank(countSql)) {
                    List<String> countNames = new ArrayList<String>();
                    Sql count = Sqls.create(parse(countSql, countNames));
                    bind(count, countNames, params, null, null);
                    count.setCallback(Sqls.callback.integer());
                    dao.execute(count);
                    pager.setRecordCount(count.getInt());
                }
                sql.setPager(pager);
            }
        }
        Class<?> returnType = method.getReturnType();
        // For a collection, the row type comes from its generic element type; otherwise the return
        // type itself is the row type.
        boolean many = Collection.class.isAssignableFrom(returnType);
        Class<?> rowType = many ? elementType(method) : returnType;
        if (Record.class.isAssignableFrom(rowType)) {
            sql.setCallback(many ? Sqls.callback.records() : Sqls.callback.record());
        } else if (Map.class.isAssignableFrom(rowType)) {
            sql.setCallback(many ? Sqls.callback.maps() : Sqls.callback.map());
        } else if (Mirror.me(rowType).isSimple()) {
            // 集合取每一行的第一列, 单值取第一行的第一列
            sql.setCallback((conn, rs, s) -> {
                List<Object> column = new ArrayList<Object>();
                while ((many || column.isEmpty()) && rs.next())
                    column.add(Castors.me().castTo(rs.getObject(1), rowType));
                return many ? column : column.isEmpty() ? null : column.get(0);
            });
            // This branch executes and returns on its own, so the shared execute below is not
            // reached twice. The collected list or single value is cast to the declared return
            // type.
            dao.execute(sql);
            return Castors.me().castTo(sql.getResult(), returnType);
        } else {
            // Any other row type is read as an entity, using the mapping the Dao holds for it.
            sql.setEntity(dao.getEntity(rowType));
            sql.setCallback(many ? Sqls.callback.entities() : Sqls.callback.entity());
        }
        dao.execute(sql);
        return sql.getResult();
    }

    /**
     * List<User> gives User and List<Map<String,Object>> gives Map. A raw collection, or an
     * element that is a wildcard or a type variable, falls back to Record.
     */
    private static Class<?> elementType(Method method) {
        Type generic = method.getGenericReturnType();
        if (generic instanceof ParameterizedType) {
            Type element = ((ParameterizedType) generic).getActualTypeArguments()[0];
            if (element instanceof Class)
                return (Class<?>) element;
            if (element instanceof ParameterizedType)
                return (Class<?>) ((ParameterizedType) element).getRawType();
        }
        return Record.class;
    }

    private Object update(Method method, String source, String loopFor, boolean returnKeys, Map<String, Object> params) {
        List<String> names = new ArrayList<String>();
        final List<Object> keys = new ArrayList<Object>();
        Sql sql;
        if (returnKeys) {
            // With generated keys, onAfter adds the first column of each generated key row to
            // keys. The RETURN_GENERATED_KEYS context attribute is set for this statement.
            sql = new NutSql(parse(source, names)) {
                @Override
                public void onAfter(Connection conn, ResultSet rs, Statement stmt) throws SQLException {
                    try (ResultSet generated = stmt.getGeneratedKeys()) {
                        while (generated.next())
                            keys.add(generated.getObject(1));
                    }
                }
            };
            sql.getContext().attr("RETURN_GENERATED_KEYS", true);
        } else {
            sql = Sqls.create(parse(source, names));
        }
        if (Strings.isBlank(loopFor)) {
            bind(sql, names, params, null, null);
        } else {
            // With no elements, nothing is executed, and 0 is returned in the return type.
            if (Lang.eleSize(params.get(loopFor)) == 0)
                return cast(0, method.getReturnType());
            // 每个元素一行参数, 一次批量执行
            Lang.each(params.get(loopFor), (index, element, length) -> {
                bind(sql, names, params, loopFor, element);
                sql.addBatch();
            });
        }
        dao.execute(sql);
        // Keys are cast one by one to the collection's element type before the collection itself
        // is cast.
        if (returnKeys && Collection.class.isAssignableFrom(method.getReturnType())) {
            keys.replaceAll(key -> Castors.me().castTo(key, elementType(method)));
            return cast(keys, method.getReturnType());
        }
        // A single return value gets the first key, or null when no key came back.
        if (returnKeys)
            return cast(keys.isEmpty() ? null : keys.get(0), method.getReturnType());
        // Without keys, the result is the update count.
        return cast(sql.getUpdateCount(), method.getReturnType());
    }

    private static Object cast(Object value, Class<?> returnType) {
        // void methods return null whatever the count.
        if (returnType == void.class || returnType == Void.class)
            return null;
        return Castors.me().castTo(value, returnType);
    }

    private Map<String, Object> call(CallStoredProcedure call, Map<String, Object> params) {
        List<String> names = new ArrayList<String>();
        // The value must contain the argument parentheses, because the CALL text is cut at the
        // last ')'. With one Out named x, "proc({a})" becomes "CALL proc(@p0 , @OUTx )" and
        // "proc()" becomes "CALL proc(@OUTx )". With no Out, the first stays "CALL proc(@p0 )".
        String source = parse(call.value().trim(), names);
        // OUT 参数依次接在 IN 参数之后
        StringBuilder outs = new StringBuilder();
        for (CallStoredProcedure.Out out : call.out())
            outs.append(outs.length() == 0 ? "" : ", ").append("@OUT").append(out.name()).append(' ');
        int close = source.lastIndexOf(')');
        boolean noArgs = source.substring(source.indexOf('(') + 1, close).trim().isEmpty();
        Sql sql = Sqls.create("CALL " + source.substring(0, close) + (noArgs || outs.length() == 0 ? "" : ", ")
                              + outs + source.substring(close));
        bind(sql, names, params, null, null);
        // Each OUT parameter is given its jdbcType as its value.
        for (CallStoredProcedure.Out out : call.out())
            sql.params().set("OUT" + out.name(), out.jdbcType());
        dao.execute(sql);
        Record outValues = sql.getOutParams();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        // Results follow the declared order of out. When no OUT values come back, every entry is
        // null.
        for (CallStoredProcedure.Out out : call.out())
            result.put(out.name(), outValues == null ? null : outValues.get(out.name()));
        return result;
    }
}
