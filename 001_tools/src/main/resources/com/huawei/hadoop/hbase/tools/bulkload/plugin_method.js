// The functions that rowkey and badlines expressions may call, added to nutz EL's custom functions.
{
	"EL":{
		"custom":[
			"com.huawei.hadoop.hbase.tools.common.expression.Converse",
			"com.huawei.hadoop.hbase.tools.common.expression.Format",
			"com.huawei.hadoop.hbase.tools.common.expression.Rand",
			"com.huawei.hadoop.hbase.tools.common.expression.Replace",
			"com.huawei.hadoop.hbase.tools.common.expression.Reverse",
			"com.huawei.hadoop.hbase.tools.common.expression.ToNumber"
		]}
}
