/*
 * Holds the parsing settings for one input: an id, the column count, column positions and types,
 * composite columns with their handlers, and, for bad-line checks and rowkey building, an El
 * expression with its indices, replacer strings and types. Array setters and getters clone the
 * outer array, so replacing elements in a passed or returned array does not change the held one.
 * The clone is shallow: inner arrays of compositeColumnIndex and the handler objects stay shared.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import org.nutz.el.El;

/**
 * A RegulationDomain for parsing parameters.<br>
 */
public class RegulationDomain {

    private String id;
    private Integer columnsNum;
    private Integer[] columnIndex;
    private ColumnTypeEnum[] columnType;
    private Integer[][] compositeColumnIndex;
    private CompositeHandlerInterface[] compositeColumnHandler;
    /**
     * Expression of the bad-line rule, kept with badlinesIndex, badlinesReplacer and badlinesType.
     */
    private El badlines;
    private Integer[] badlinesIndex;
    private String[] badlinesReplacer;
    private ColumnTypeEnum[] badlinesType;
    /**
     * Set separately from badlines; nothing here derives it from whether an expression is present.
     */
    private boolean hasBadlines;
    /**
     * Expression of the rowkey rule, kept with rowkeyIndex, rowkeyReplacer and rowkeyType.
     */
    private El rowkey;
    private Integer[] rowkeyIndex;
    private String[] rowkeyReplacer;
    private ColumnTypeEnum[] rowkeyType;

    public Integer getColumnsNum() {
        return columnsNum;
    }

    public void setColumnsNum(Integer columnsNum) {
        this.columnsNum = columnsNum;
    }

    public Integer[] getColumnIndex() {
        // Returns a copy of the array; the Integer elements themselves are shared.
        return columnIndex.clone();
    }

    public void setColumnIndex(Integer[] columnIndex) {
        this.columnIndex = columnIndex.clone();
    }

    public El getBadlines() {
        return badlines;
    }

    public void setBadlines(El badlines) {
        this.badlines = badlines;
    }

    public El getRowkey() {
        return rowkey;
    }

    public void setRowkey(El rowkey) {
        this.rowkey = rowkey;
    }

    public Integer[][] getCompositeColumnIndex() {
        return compositeColumnIndex.clone();
    }

    public void setCompositeColumnIndex(Integer[][] compositeColumnIndex) {
        // Only the outer array is copied; a caller that changes an inner array also changes the
        // one held here.
        this.compositeColumnIndex = compositeColumnIndex.clone();
    }

    public CompositeHandlerInterface[] getCompositeColumnHandler() {
        return this.compositeColumnHandler.clone();
    }

    public void setCompositeColumnHandler(CompositeHandlerInterface[] compositeColumnHandler) {

        // The copy shares the handler objects, so a change to a handler's state shows in both
        // arrays.
        this.compositeColumnHandler = compositeColumnHandler.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isHasBadlines() {
        return hasBadlines;
    }

    public void setHasBadlines(boolean hasBadlines) {
        this.hasBadlines = hasBadlines;
    }

    public ColumnTypeEnum[] getColumnType() {
        return columnType.clone();
    }

    public void setColumnType(ColumnTypeEnum[] columnType) {
        this.columnType = columnType.clone();
    }

    public Integer[] getRowkeyIndex() {
        return rowkeyIndex.clone();
    }

    public void setRowkeyIndex(Integer[] rowkeyIndex) {
        this.rowkeyIndex = rowkeyIndex.clone();
    }

    public ColumnTypeEnum[] getRowkeyType() {
        return rowkeyType.clone();
    }

    public void setRowkeyType(ColumnTypeEnum[] rowkeyType) {
        this.rowkeyType = rowkeyType.clone();
    }

    public Integer[] getBadlinesIndex() {
        return badlinesIndex.clone();
    }

    public void setBadlinesIndex(Integer[] badlinesIndex) {
        this.badlinesIndex = badlinesIndex.clone();
    }

    public ColumnTypeEnum[] getBadlinesType() {
        return badlinesType.clone();
    }

    public void setBadlinesType(ColumnTypeEnum[] badlinesType) {
        this.badlinesType = badlinesType.clone();
    }

    public String[] getRowkeyReplacer() {
        return rowkeyReplacer.clone();
    }

    public void setRowkeyReplacer(String[] rowkeyReplacer) {
        this.rowkeyReplacer = rowkeyReplacer.clone();
    }

    public String[] getBadlinesReplacer() {
        return badlinesReplacer.clone();
    }

    public void setBadlinesReplacer(String[] badlinesReplacer) {
        this.badlinesReplacer = badlinesReplacer.clone();
    }
}
