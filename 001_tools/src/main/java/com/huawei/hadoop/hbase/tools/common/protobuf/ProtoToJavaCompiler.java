/*
 * Generates one Java source file from a .proto file with StringTemplate. compile parses the proto
 * with protostuff and loads a template group file found under this package's path. It writes the
 * enum_block template for each enum group and then message_block for each message, all into
 * className.java inside the proto's Java package directory. A String renderer is registered once
 * in a static block and added to each group. Through it, a template's format option picks a case
 * conversion or a regex replacement, or chains several with "&&".
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;

import io.protostuff.parser.EnumGroup;
import io.protostuff.parser.Message;
import io.protostuff.parser.Proto;
import io.protostuff.parser.ProtoUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.AttributeRenderer;
import org.stringtemplate.v4.AutoIndentWriter;
import org.stringtemplate.v4.ST;
import org.stringtemplate.v4.STGroup;
import org.stringtemplate.v4.STGroupFile;

/**
 * Protocol buffer java generator.
 */
public class ProtoToJavaCompiler {

    /**
     * Pattern-FORMAT_DELIM
     */
    public static final Pattern FORMAT_DELIM = Pattern.compile("&&");

    /**
     * TEMPLATE_BASE is the place where template file saved
     */
    static final String TEMPLATE_BASE = ProtoToJavaCompiler.class.getPackage().getName()
            .replace('.', '/');

    /**
     * AttributeRenderer
     */
    static final ConcurrentHashMap<Class<?>, AttributeRenderer> DEFAULT_RENDERERS = new ConcurrentHashMap<Class<?>, AttributeRenderer>();

    /**
     * Renderers keyed by attribute class. The static block fills this map, and getSTG copies every
     * entry into each new group.
     */
    private static final Logger LOG = LoggerFactory.getLogger(ProtoToJavaCompiler.class);

    private static final char A_IN_LOWERCASE = 'a';

    private static final char Z_IN_LOWERCASE = 'z';

    /**
     * The space character is 32, the gap between ASCII lower and upper case letters: 'p' (112)
     * minus 32 is 'P' (80).
     */
    private static final char RANGE_TO_UPPERCASE = ' ';

    static {
        // Runs at class load, so the renderer is present before any group is created.
        setAttributeRenderer(String.class, new BulkloadRenderer());
    }

    /**
     * Attribute renderer
     */
    public static class BulkloadRenderer implements AttributeRenderer {

        /**
         * toString
         *
         * @param o          target object
         * @param formatName format
         * @param locale     locale
         * @return status
         */
        @Override
        public String toString(Object o, String formatName, Locale locale) {

            // without a format, return the string as is
            String str = (String) o;
            // The format name comes from a template's format option; with no option the value is
            // written unchanged.
            if (null == formatName) {
                return str;
            }

            // A name such as "UC&&UPPER" is split into two steps that run left to right.
            String[] formats = FORMAT_DELIM.split(formatName);
            // The split gives no parts only when the name consists solely of "&&" delimiters, such
            // as "&&". In that case the whole name is applied as one format.
            if (0 == formats.length) {
                return format(str, FormatType.isValidType(formatName) ? FormatType
                        .valueOf(formatName) : FormatType.REGEX, formatName);
            }

            return chainedFormat(str, formats);
        }
    }

    /**
     * Each step works on the previous step's output. A part that FormatType does not accept is
     * treated as REGEX.
     */
    private static String chainedFormat(String str, String[] formats) {
        String formatted = str;
        for (String f : formats) {
            formatted = format(formatted,
                    FormatType.isValidType(f) ? FormatType.valueOf(f) : FormatType.REGEX,
                    f);
        }

        return formatted;
    }

    private static String format(String str, FormatType formatType, String formatName) {
        String result;

        switch (formatType) {
            case UPPER:
                result = str.toUpperCase(Locale.ENGLISH);
                break;
            case LOWER:
                result = str.toLowerCase(Locale.ENGLISH);
                break;
            case CC:
                result = ProtoUtil.toCamelCase(str).toString();
                break;
            case CCU:
                // CCU and UCU add a trailing underscore to the camel or underscore form. UUC is
                // the underscore form in upper case.
                result = ProtoUtil.toCamelCase(str).append('_').toString();
                break;
            case PC:
                result = ProtoUtil.toPascalCase(str).toString();
                break;
            case UC:
                result = ProtoUtil.toUnderscoreCase(str).toString();
                break;
            case UCU:
                result = ProtoUtil.toUnderscoreCase(str).append('_').toString();
                break;
            case UUC:
                result = ProtoUtil.toUnderscoreCase(str).toString().toUpperCase(Locale.ENGLISH);
                break;
            case PCS:
                result = toPascalCaseWithSpaceCase(str);
                break;
            // REGEX, and any other type without its own case, goes to the replace-or-append rule.
            default:
                result = toRegexCase(str, formatName);
                break;
        }
        return result;
    }

    private static String toRegexCase(String str, String formatName) {
        // A name of the form "from==to" replaces text. For example, "-==_" turns '-' into '_' as a
        // literal character, because both sides are one character long. Longer sides go through
        // replaceAll as a regex.
        int eq = formatName.indexOf("==");
        if (eq > 0) {
            String toReplace = formatName.substring(0, eq);
            String replacement = formatName.substring(eq + 2);
            if (toReplace.length() == 1 && replacement.length() == 1) {
                return str.replace(toReplace.charAt(0), replacement.charAt(0));
            }
            return str.replaceAll(toReplace, replacement);
        }
        // Without "==", or when "==" starts the name (eq is 0), the name is appended as a suffix:
        // "Foo" with "Impl" becomes "FooImpl".
        return str + formatName;
    }

    /**
     * Eg: payment_amount will be converted to Payment Amount
     *
     * @param str to convert
     * @return converted string
     */
    private static String toPascalCaseWithSpaceCase(String str) {
        // simply do it manually
        // Payment_amount - lambda_function_name
        StringBuilder buffer = ProtoUtil.toUnderscoreCase(str);
        // Payment_amount - lambda_function_name
        // convert just first letter to caps
        char c = buffer.charAt(0);
        // Only ASCII a to z are raised; other first characters stay as they are.
        if (c >= A_IN_LOWERCASE && c <= Z_IN_LOWERCASE) {
            buffer.setCharAt(0, (char) (c - RANGE_TO_UPPERCASE));
        }
        int len = buffer.length();
        for (int i = 1; i < len; i++) {
            c = buffer.charAt(i);
            // Skips ordinary characters and a trailing underscore, so i + 1 below is always inside
            // the buffer.
            if (c != '_' || len == i + 1) {
                continue;
            }
            buffer.setCharAt(i, ' ');

            // convert the next
            c = buffer.charAt(i + 1);
            if (c >= A_IN_LOWERCASE && c <= Z_IN_LOWERCASE) {
                buffer.setCharAt(i + 1, (char) (c - RANGE_TO_UPPERCASE));
            }
        }
        return buffer.toString();
    }

    /**
     * setAttributeRenderer
     *
     * @param typeClass bulkloadRenderer
     * @param ar        attribute render
     */
    private static void setAttributeRenderer(Class<?> typeClass, AttributeRenderer ar) {
        DEFAULT_RENDERERS.put(typeClass, ar);
    }

    /**
     * Builds a fresh group on every call and registers each default renderer on it.
     */
    private static STGroup getSTG(String groupName) {
        STGroup group = new STGroupFile(TEMPLATE_BASE + "/" + groupName + ".stg");
        DEFAULT_RENDERERS.forEach(group::registerRenderer);
        return group;
    }

    /**
     * compile source proto file.
     *
     * @param source     source file
     * @param output     output string path
     * @param template   template string
     * @param className  class name
     * @throws IOException error
     */
    public static void compile(String source, String output, String template, String className)
            throws IOException {
        // If any argument is null or empty, the method returns without writing anything or raising
        // an error.
        if (ContentUtil.isEmptyOrNullString(source)
                || ContentUtil.isEmptyOrNullString(output)
                || ContentUtil.isEmptyOrNullString(template)
                || ContentUtil.isEmptyOrNullString(className)) {
            return;
        }

        Proto proto = ProtoUtil.parseProto(new File(source));
        String javaPackageName = proto.getJavaPackageName();
        STGroup group = getSTG(template);

        // The package name becomes nested folders under the output path: "a.b" becomes output/a/b.
        File packageDir = new File(output, javaPackageName.replace('.', '/'));
        // A failed mkdirs is only logged; opening the output file below then fails with an
        // IOException.
        if (!packageDir.exists() && !packageDir.mkdirs()) {
            LOG.warn("Failed to create the directory {} in path {}", javaPackageName.replace('.', '/'), output);
        }

        // Write out to the file
        File outputFile = new File(packageDir, className + ".java");

        try (OutputStream fos = Files.newOutputStream(outputFile.toPath());
                Writer writer = new BufferedWriter(new OutputStreamWriter(fos, StandardCharsets.UTF_8))) {
            FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(outputFile, true);
            EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            Files.newByteChannel(outputFile.toPath(), options, attr).close();

            // AutoIndentWriter keeps the templates' indentation in the written source.
            AutoIndentWriter out = new AutoIndentWriter(writer);
            // Enums are written before messages, all in the same file. A block whose template the
            // group lacks is skipped.
            for (EnumGroup eg : proto.getEnumGroups()) {
                ST enumBlock = group.getInstanceOf("enum_block");
                if (null != enumBlock) {
                    enumBlock.add("eg", eg);
                    enumBlock.write(out);
                }
            }

            for (Message m : proto.getMessages()) {
                ST messageBlock = group.getInstanceOf("message_block");
                if (null != messageBlock) {
                    messageBlock.add("message", m);
                    messageBlock.write(out);
                }
            }
        } catch (IOException ex) {
            // The error is logged and rethrown, so createProtoFile reports it as a false result.
            LOG.error("Failed to compile proto file to java. Source={}", source);
            throw ex;
        }
    }
}
