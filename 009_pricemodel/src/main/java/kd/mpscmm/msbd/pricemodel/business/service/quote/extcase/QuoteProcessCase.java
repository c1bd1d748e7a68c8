/*
 * A sample quote-case extension with three hooks for the auto-quote engine. preQuote narrows the
 * price source filter for the scheme numbered aaa to prices effective from the start of last year,
 * and returns true so quoting continues. isReplaceQuote and doQuote both test whether the scheme
 * number contains PurPriceFromCost. For such schemes doQuote builds the result dataset itself and
 * returns true; for all others it returns false and the default calculation runs.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.extcase;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.mpscmm.msbd.expoint.quote.IQuoteCasePlugin;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteDoParam;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * 
 * <p>报价定义案例<br/>
 * 提供报价定义一些常规的扩展案例
 *
 */
public class QuoteProcessCase implements IQuoteCasePlugin{

	@Override
	//前置： 此系统扩展组件接口，主要流程是自动报价引擎中运行
	//返回true，继续运行自动取价案例。
	//返回false，中断自动取价流程
	public boolean preQuote(QuoteFilterParam filterParam) {
		//扩展组件示例一
		//变更报价对象：如果报价方案编码是aaa，只取去年年初及以后生效的价格。
		//这里说明的是获取采购价格，取采购价格之前，是有获取数据源的。
		//第一用途：过滤可以取价的数据
		//第二用途： 控制报价源使用，来影响报价结果
		
		//实现步骤一：判断某个方案
		//param.getQuoteScheme方法，这个方法主要是返回报价方案的
		if(filterParam.getQuoteScheme()!=null) {
			DynamicObject quoteObj=filterParam.getQuoteScheme();
			// This is an exact, case-sensitive match on the scheme number. Any other scheme leaves
			// the source filter unchanged.
			if("aaa".equals(quoteObj.getString("number"))) {
				
				//实现步骤二：获取一年前年初 日期
				Date todayTime=TimeServiceHelper.today();
				
				// Converts the server's today to a LocalDate in the JVM default zone, so the year
				// boundary follows that zone.
				Instant instant = todayTime.toInstant();
	            ZoneId zone = ZoneId.systemDefault();
	            LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
	            LocalDate today = localDateTime.toLocalDate();
	            //获取去年今天
	            LocalDate todayPreYear=today.plusYears(-1);
	            //去年年初
	            LocalDate firstDayPreYear=todayPreYear.with(TemporalAdjusters.firstDayOfYear());
	            // Worked example: any day in year Y minus one year lands in Y-1, and
	            // firstDayOfYear moves it to January 1 of Y-1. java.sql.Date.valueOf turns that
	            // day into the value used by the filter.
	            java.sql.Date firstDatePreYear=java.sql.Date.valueOf(firstDayPreYear);
	            
	            //实现步骤三：处理过滤逻辑
	            //新增一年前年初的过滤条件
	            //按priceentryentity分录的价格生效日期过滤：大于等于去年年初
	            filterParam.getSourceFilter().and(new QFilter("priceentryentity.priceeffectdate",">=",firstDatePreYear));
		       
			}
			
		}
		
		
		// Every path returns true, so this hook never stops the quote flow.
		return true;
	}

	@Override
	//判断某个报价方案，是不是需要使用扩展计算功能。
	//返回true  那么会走doQuote方法来处理计算逻辑
	//返回false  那么会走系统默认的计算方法来计算
	public boolean isReplaceQuote(DynamicObject quoteScheme) {

		//判断是不是需要扩展这个报价方案的计算功能，
		//一般扩展组件还是需要按照这几个来判断
		//1.利用报价方案编码，进行判断
		//2.利用报价方案上面的SDK组件，来进行判断
		String number=quoteScheme.getString("number");
		//这里是为了避免one by one去修改编码，采用判断
		if(number.contains("PurPriceFromCost")) {
			//采购价格标准取最低，是一个特殊计算方案处理
			return true;
		}
		
		
		return false;
	}

	@Override
	public boolean doQuote(QuoteDoParam doParam) {
		//扩展组件示例二
		//变更报价对象： 如果报价方案编码包含PurPriceFromCost，则由扩展自行构造报价结果

		DynamicObject quotescheme= doParam.getQuoteScheme();
		String quoteNumber=quotescheme.getString("number");
		// This is the same substring test as in isReplaceQuote, so the two hooks agree on which
		// schemes are handled here.
		if(quoteNumber.contains("PurPriceFromCost")){
			//第一步骤
			//通过报价对象数据集，按行主键字段构造结果数据集
			String selecties = String.join(",", doParam.getRowKeyFields());					
			// The select list holds every row key field, the terminate field set to decimal 200,
			// and a column AAAAA set to decimal 100.
			StringBuilder allSelecties = new StringBuilder(selecties).append(",")//行主键字段
					.append("Cast(200 as BigDecimal) as ").append(doParam.getTerminateField()) //取价终止条件字段
					.append(",").append("Cast(100 as BigDecimal) as ").append("AAAAA");//字段AAAAA赋值100

			// The second select list differs only in leaving the terminate field null.
			StringBuilder allSelectiesX = new StringBuilder(selecties).append(",")//行主键字段
					.append("null as ").append(doParam.getTerminateField()) //取价终止条件字段
					.append(",").append("Cast(100 as BigDecimal) as ").append("AAAAA");

			DataSet resultSet = doParam.getQuoteDataSet().copy().select(allSelecties.toString());
			DataSet resultSetX = doParam.getQuoteDataSet().copy().select(allSelectiesX.toString());

			// The union holds each quote row twice: first with a null terminate field, then with
			// 200, and both with AAAAA set to 100.
			resultSet = resultSetX.union(resultSet);

			//第二步，返回数据
			doParam.setResultSet(resultSet);

			return  true;

		}


		//如果返回False，则会走默认的报价处理
		return false;
	}

}
