/*
 * Rewrites chosen columns of scanned HBase rows with fixed new values and emits one Put per row
 * that changed. setup must run before map: it parses the column specs and their values, which are
 * paired by index, and can compile an optional row-key expression. map uses that expression to
 * filter rows, then adds a cell for each column the row qualifies for. It counts the rows it
 * writes.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.nutz.el.El;
import org.nutz.lang.InvokingException;
import org.nutz.lang.Lang;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMapper extends TableMapper<ImmutableBytesWritable, Put> {
	private static final Logger LOG = LoggerFactory.getLogger(UpdateMapper.class);
	
	private List<byte[][]> qualifiers = null;
	private byte[][] newValues;
	private El expressionHandler = null;
	// Qualified because the inherited Mapper.Context shadows the import inside this class
	private org.nutz.lang.util.Context elContext = null;

	public enum Counters {
		UPDATED_ROWS;
	}

	@Override
	public void map(ImmutableBytesWritable row, Result value, 
		Context context) throws IOException {
		try {
			if (null != expressionHandler) {
				// The row key is bound as a StringBuilder named UpdateData, so the expression can
				// call string methods on it, such as the substring calls in the error message
				// below.
				elContext.set("UpdateData", new StringBuilder(Bytes.toString(row.get())));
				
				// An expression that does not yield a Boolean throws ClassCastException, which the
				// catch below logs before skipping the row.
				boolean match = (Boolean) expressionHandler.eval(elContext);
				if (!match)
					return;
			}

			Put put = new Put(row.get());
			
			for (int i=0; i<qualifiers.size(); i++) {
				byte[][] qualifier = qualifiers.get(i);
				// Length 1 is a family only: every column of that family the row has is rewritten.
				switch (qualifier.length) {
					case 1:
						List<Cell> cells = value.listCells();
						if (CollectionUtils.isEmpty(cells))
							break;
						for(Cell cell: cells){
							if (CellUtil.matchingFamily(cell, qualifier[0]))
								put.addColumn(qualifier[0],CellUtil.cloneQualifier(cell),newValues[i]);
						}
						break;
						
					case 2:
						if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1]))
							put.addColumn(qualifier[0], qualifier[1], newValues[i]);
						break;
						
					case 3:
						if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1], qualifier[2]))
							put.addColumn(qualifier[0], qualifier[1], newValues[i]);
						break;
						
					default:
						throw new BulkloadRuntimeException("The columns format is incorrect.");
				}
			}
			
			// A row with no qualifying column leaves the Put empty, so nothing is written or
			// counted for it.
			if(!put.isEmpty()){
				context.write(new ImmutableBytesWritable(put.getRow()), put);
				context.getCounter(Counters.UPDATED_ROWS).increment(1);
			}
		} catch (InvokingException | ClassCastException e) {
			// Expression errors drop only the current row; the job keeps running.
			LOG.error("Error : Invalid rowkey value expression. Correct format is like this -D{}=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"", "update.rowkey.value");
		} catch (InterruptedException e) {
			LOG.error("context.write error. InterruptedException occured!");
			// Restores the interrupt flag before rethrowing, so callers up the stack can still see
			// the interruption.
			Thread.currentThread().interrupt();
			throw new IOException("context.write error. InterruptedException occured!", e);
		}
	}
	
	@Override
	protected void setup(Context context) {
		LOG.info("setup mapper configuration");
		Configuration conf = context.getConfiguration();

		qualifiers = new ArrayList<>(16);
		String[] qualifiersStr = conf.getStrings("update.qualifier");
		if (ContentUtil.hasEmptyString(qualifiersStr))
			throw new BulkloadRuntimeException("The columns is null, this should not happen.");
		String[] newValuesStr = conf.getStrings("update.qualifier.new.value");
		if (ContentUtil.hasEmptyString(newValuesStr))
			throw new BulkloadRuntimeException("The columns' values is null, this should not happen.");
		// newValues[i] is written for qualifiers.get(i), so both settings must have the same
		// count, which the next check enforces.
		newValues = Bytes.toByteArrays(newValuesStr);
		if (qualifiersStr.length != newValuesStr.length)
			throw new BulkloadRuntimeException("The num of columns' values is incorrect.");
		
		for (int i = 0; i < qualifiersStr.length; i++) {
			// For example, "cf:col" gives {cf, col} and "cf" gives {cf}. A single part means the
			// whole family in map, and four or more parts are rejected.
			String[] column = qualifiersStr[i].split(":");
			byte[][] qualifier = Bytes.toByteArrays(column);
			if (3 < qualifier.length)
				throw new BulkloadRuntimeException("The columns' format is incorrect.");
			qualifiers.add(qualifier);
		}

		String expression = conf.get("update.rowkey.value");
		if (!ContentUtil.isEmptyOrNullString(expression)) {
			expressionHandler = new El(expression);
			// elContext exists only when an expression is set, which is why map checks
			// expressionHandler before using it.
			elContext = Lang.context();
		}
		
		// Resets the counter so it counts only the rows this mapper writes.
		context.getCounter(UpdateMapper.Counters.UPDATED_ROWS).setValue(0);
	}
}
