/*
 * Static helpers for the bulk-load tools that check strings, lists and HBase results, and convert
 * some values. isNullList, hasEmptyString and isEmptyString treat null the same as empty.
 * isEmptyOrNullString also treats the literal text null as empty. devideString and replaceBlank
 * reshape strings, isValidJavaClassName checks each dotted segment with isValidJavaIdentifier,
 * checkTargetColumn tests one cell of a Result, and fixExceptionToIOE rewraps any Throwable as an
 * IOException. The class keeps no state.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;

public class ContentUtil
{
    public static boolean isNullList(List<?> list)
    {
        if (null == list || list.isEmpty()){
            return true;
        }
        return false;
    }
    
    /**
     * Returns true for a null or zero-length array, and also when any element is null or empty, so
     * false means every element has at least one character.
     */
    public static boolean hasEmptyString(String[] ss)
    {
        if (null == ss || 0 == ss.length) {
			return true;
		}
        for (int i = 0; i < ss.length; i++) {
			if (isEmptyString(ss[i])) {
				return true;
			}
		}
        return false;
    }
    
    public static boolean isEmptyString(String s)
    {
        if (null == s || 0 == s.length()){
            return true;
        }
        return false;
    }
    
    /**
     * The null check comes first because isLength0OrNullString reads the length without checking
     * for null.
     */
    public static boolean isEmptyOrNullString(String s)
    {
        if (null == s){
            return true;
        }
        return isLength0OrNullString(s);
    }
    
    /**
     * Expects a non-null string and matches the empty string or the exact text null; the match is
     * case-sensitive, so NULL does not count.
     */
    public static boolean isLength0OrNullString(String s)
    {
        if (0 == s.length()){
            return true;
        }
        if ("null".equals(s)) {
			return true;
		}
        
        return false;
    }
    
    /**
     * Calls equals on compare, so compare must not be null while src may be; isValidJavaClassName
     * passes its argument as compare.
     */
    public static boolean isEqual(String src, String compare)
    {
        if (compare.equals(src)) {
			return true;
		}
        
        return false;
    }
    
    /** 按照sp切割value */
    public static List<String> devideString(String value, String sp)
    {
        List<String> subStrList = new ArrayList<String>(16);
        // 记录子串的结束位置
        int end = -1;
        // 从0开始提取子串
        int start = 0;
        // Each pass starts just after the previous separator; for "a,,b" with "," the pieces are
        // "a" (end 1), "" (end 2) and "b", so empty pieces between adjacent separators are kept.
        for (; start <= value.length() && end <= value.length(); start = end
                + sp.length())
        {
            // 获取子串的结束位置
            end = value.indexOf(sp, start);
            // With no separator left, the rest of the string from start becomes the last element,
            // even when it is empty: "a," gives ["a", ""] and an empty value gives [""].
            if (end < 0)
            {
                // 分隔符已经没有时，将剩余的子串做为一个数组元素放进列表中
                subStrList.add(value.substring(start));
                break;
            }
            
            // 获得分隔符之间小的子串添加到列表中
            subStrList.add((value.substring(start, end)));
        }
        
        return subStrList;
    }
    
    /**
     * An empty segment fails, as does one whose first character cannot start a Java identifier or
     * whose later characters cannot appear in one.
     */
    private static boolean isValidJavaIdentifier(String className)
    {
        if (0 == className.length() || !Character.isJavaIdentifierStart(className.charAt(0)))
        {
            return false;
        }
        
        String name = className.substring(1);
        for (int i = 0; i < name.length(); i++)
        {
            if (!Character.isJavaIdentifierPart(name.charAt(i)))
            {
                return false;
            }
        }
        return true;
    }
    
    // 检查带包名的java类
    public static boolean isValidJavaClassName(String clazz)
    {
        // Accepts only dotted names such as a.b.Foo: there must be at least one dot, no trailing
        // dot, a last segment starting with an upper-case letter, and every segment must be a Java
        // identifier.
        int length = 0;
        int index = 0;
        String[] str = null;
        String className = null;
        
        // 检查空字符串
        if (isEqual("", clazz))
        {
            return false;
        }
        
        // 检查最后一个字符是否是.，是则说明是非法的
        length = clazz.length();
        // A trailing dot is rejected here because split would drop the empty last piece and hide
        // it.
        if (0 < length && ('.' == clazz.charAt(length - 1)))
        {
            return false;
        }
        
        // 取得第一个.的位置
        index = clazz.indexOf(".");
        
        // A bare class name with no package, such as Foo, is rejected.
        if (-1 == index)
        {
            return false;
        }
        
        // 检查传过来的类名是否是全路径
        str = clazz.split("\\.");
        
        // 取得最后一个字符串
        className = str[str.length - 1];
        
        // 类名的头字母应该大写
        if (!Character.isUpperCase(className.charAt(0)))
        {
            return false;
        }
        
        // 检查包名与类名是否都是java的标识符
        for (String name : str)
        {
            // split drops only trailing empty pieces, so a leading or doubled dot, as in .Foo or
            // a..Foo, leaves an empty segment that fails here.
            if (isEqual("", name) || !isValidJavaIdentifier(name))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Passing a null expected value means only the cell's presence is checked.
     */
    public static boolean checkTargetColumn(Result value, byte[] targetFam , byte[] targetQua)
    {
        return checkTargetColumn(value,  targetFam , targetQua,null);
    }
    
    public static boolean checkTargetColumn(Result value, byte[] targetFam,
            byte[] targetQua, byte[] targetValue)
    {
        byte[] oldValue = null;
        
        // 检查入参
        if (null == value || null == targetFam || null == targetQua)
        {
            return false;
        }
        
        // 取表中此行此列的值
        oldValue = value.getValue(targetFam, targetQua);
        if (null == oldValue)
        {
            return false;
        }
        
        // Bytes.compareTo compares unsigned bytes lexicographically and returns 0 only when both
        // length and content match.
        if (null != targetValue)
        {
            // 检查与传入值是否相同
            int ret = Bytes.compareTo(targetValue, oldValue);
            if (0 != ret)
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Removes every tab, carriage return and line feed but keeps spaces; DeleteData applies it to
     * table names and paths before logging them.
     */
    public static String replaceBlank(String value)
    {
        // 替换\t、\r、\n为空串
        return value.replaceAll("\t|\r|\n", "");
    }

    public static IOException fixExceptionToIOE(Throwable e, String... msg){
        if (null == e){
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Each message part gets a trailing comma, so ("load", "retry") becomes "load,retry,".
        for (String str : msg){
            builder.append(str).append(",");
        }
        // With no message parts the builder stays empty, and the original exception's message is
        // reused.
        IOException ne = new IOException(0==builder.length() ? e.getMessage() : builder.toString());
        ne.setStackTrace(e.getStackTrace());
        // The new exception takes e's stack trace and e's own cause, not e itself, so e does not
        // appear in its cause chain.
        ne.initCause(e.getCause());
        return ne;
    }
}
