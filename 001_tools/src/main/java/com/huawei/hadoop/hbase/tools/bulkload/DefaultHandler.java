/*
 * Turns one split input line into HBase row data using expressions held by a RegulationDomain.
 * Each step first parses the selected column values to their declared types and stores them in a
 * nutz Context under the configured replacer names. It then evaluates the regulation's rowkey or
 * badline expression against that context. getColumnsBytes packs the regulation id, the plain
 * column values and the composite column bytes into a protobuf MRInfoBean. Each handler has a
 * single context that the shown code never clears, so a value set for one line stays until a later
 * line sets the same name.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import org.apache.hadoop.hbase.util.Bytes;
import org.nutz.conf.NutConf;
import org.nutz.lang.Lang;
import org.nutz.lang.util.Context;

public class DefaultHandler implements RowkeyHandlerInterface {
	private Context context;
	
	public DefaultHandler(){
		NutConf.load("com/huawei/hadoop/hbase/tools/bulkload/plugin_method.js");
		this.context=Lang.context();
	}
	/*
	 * first setRowkeyWithType,then get rowkey by formula
	 */
	@Override
	public byte[] getRowkeyBytes(String[] colValues, RegulationDomain regulation) throws BadlinesException {
		ColumnTypeEnum[] rowkeyTypes = regulation.getRowkeyType();
		Integer[] rowkeyIndexs = regulation.getRowkeyIndex();
		String[] rowkeyReplacers = regulation.getRowkeyReplacer();		
		// Position i of the type, replacer and index arrays describes the same rowkey column, so
		// the first two must be at least as long as the index array. colValues must also cover
		// every referenced position.
		for (int i = 0; i < rowkeyIndexs.length; i++) {
			setRowkeyWithType(rowkeyTypes[i], rowkeyReplacers[i], colValues[rowkeyIndexs[i]], "rowkey");
		}
		// The expression result becomes text through String.valueOf and then UTF-8 bytes, so a
		// numeric result 42 yields the two bytes of "42", not a binary int.
		String rowkey=String.valueOf(regulation.getRowkey().eval(this.context));
		return Bytes.toBytes(rowkey);
	
	}
	
	public boolean isBadlines(String[] colValues, RegulationDomain regulation) {
		/*
		 *first setRowkeyWithType,then check if line is bad by formula
		 */
		Integer[] badlinesIndexs = regulation.getBadlinesIndex();
		String[] badlinesReplacers = regulation.getBadlinesReplacer();
		ColumnTypeEnum[] badlinesTypes = regulation.getBadlinesType();
		for (int i = 0; i < badlinesIndexs.length; i++) {
			String value = colValues[badlinesIndexs[i]];
			setRowkeyWithType(badlinesTypes[i], badlinesReplacers[i], value,"badline");
		}
		// The badline expression must evaluate to a Boolean; the cast and the unboxing fail on any
		// other result, including null.
		return (Boolean) regulation.getBadlines().eval(this.context);
	}
	
	public byte[] getColumnsBytes(String[] colsValues, RegulationDomain regulation, CompositeHandlerInterface compositeHandler)
			throws BadlinesException {
		ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
	
		//add MapID in FIRST
		builder.addColumnValue(ByteString.copyFrom(Bytes.toBytes(regulation.getId())));
	
		Integer[] indexs = regulation.getColumnIndex();
		ColumnTypeEnum[] types = regulation.getColumnType();
		// The loop count comes from the type array, so the index array must be at least that long.
		// Every value is stored as UTF-8 text bytes whatever its declared type.
		int size = types.length;
		byte[] value = null;

		for (int i = 0; i < size; i++) {
			String valueString = colsValues[indexs[i]];
			value = Bytes.toBytes(valueString);
			builder.addColumnValue(ByteString.copyFrom(value));
		}

		// handle CompositeCol
		Integer[][] compositeColIndex = regulation.getCompositeColumnIndex();
		// Without an explicit handler, group i uses the regulation's handler i; with one, that
		// single handler encodes every group. The resulting order is id, plain columns, then one
		// entry per group, for example id, c0, c1, g0.
		if (null == compositeHandler) {
			CompositeHandlerInterface[] handlers = regulation.getCompositeColumnHandler();
			for (int i = 0; i < compositeColIndex.length; i++) {
				builder.addColumnValue(ByteString
						.copyFrom(handlers[i].getCompositeColsBytes(colsValues, compositeColIndex[i])));
			}
		} else {
			for (int i = 0; i < compositeColIndex.length; i++) {
				builder.addColumnValue(ByteString
						.copyFrom(compositeHandler.getCompositeColsBytes(colsValues, compositeColIndex[i])));
			}
		}

		return builder.build().toByteArray();
	}
	
	/**
	 * format only labels the error message, as rowkey or badline.
	 */
	private void setRowkeyWithType(ColumnTypeEnum type, String replacer, String valueString, String format)
			throws BadlinesException {

		try {
			// change valueString into proper type and store in context
			switch (type) {
			case SHORT:
				this.context.set(replacer, Short.parseShort(valueString));
				break;
			case INT:
				this.context.set(replacer, Integer.parseInt(valueString));
				break;
			case LONG:
				this.context.set(replacer, Long.parseLong(valueString));
				break;
			case FLOAT:
				this.context.set(replacer, Float.parseFloat(valueString));
				break;
			case DOUBLE:
				this.context.set(replacer, Double.parseDouble(valueString));
				break;
			// parseBoolean never throws: only a case-insensitive "true" gives true, and anything
			// else gives false.
			case BOOLEAN:
				this.context.set(replacer, Boolean.parseBoolean(valueString));
				break;
			// Any other type is stored as the raw string.
			default:
				this.context.set(replacer, valueString);
				
			}
		} catch (NumberFormatException e) {
			// An out-of-range value, such as 70000 for SHORT, also raises NumberFormatException
			// and so marks the line as bad.
			throw new BadlinesException("NumberFormatException : Fail to parse " + format + " value. [" + valueString
					+ "] is not a number.");
		}

	}

}
