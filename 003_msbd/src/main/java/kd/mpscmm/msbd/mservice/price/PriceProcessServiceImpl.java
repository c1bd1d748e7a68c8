/*
 * Prices one bill through a stored pricing process. It loads the process record, checks that its
 * quote strategy is still audited and enabled and still lists the process's calculation strategy,
 * then builds the quote data for the process's bill and runs the simple calculation engine. The
 * engine's map is returned as is. Each failed check instead returns a map with "success" false and
 * a localized "msg".
 */
package kd.mpscmm.msbd.mservice.price;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.mservice.api.price.PriceProcessService;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.service.quote.QuoteSimpleCalcEngine;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceProcessConst;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyCalEntryConst;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * @description: 基于定价过程的实现
 **/
public class PriceProcessServiceImpl implements PriceProcessService {

    private static final Log log = LogFactory.getLog(PriceProcessServiceImpl.class);
    @Override
    public Map<String,?> queryGroupPriceIgnoreExp(Long priceProcessID, Map<String, Object> otherParam) {
        //查询定价过程的取价策略
        QFilter qFilter = new QFilter("id", "=", priceProcessID);
        List<String> selector= PriceProcessConst.getSubSelectorList();
        // The selector list limits which properties of the pricing process are loaded. The quote
        // and calc strategies read from it are only references, and the quote strategy is reloaded
        // with filters below.
        DynamicObject priceProcess= BusinessDataServiceHelper.loadSingle("msbd_pricingprocess", String.join(",",selector),new QFilter[]{qFilter});
        DynamicObject quoteStrategy= priceProcess.getDynamicObject("quotestrategy");
        DynamicObject calStrategy=priceProcess.getDynamicObject("calstrategy");
        QFilter statusFilter = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter enableFilter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter idFilter = new QFilter("id", "=", quoteStrategy.getPkValue());
        StringBuilder selecties= new StringBuilder("id,createorg");
        selecties.append(',').append(String.join(",",QuoteStrategyCalEntryConst.getSelectorList()));
        // The reload matches on id plus the audited and enabled status, so a strategy that exists
        // but is unaudited or disabled yields null and takes the failure branch at the end.
        quoteStrategy = BusinessDataServiceHelper.loadSingle("plat_quotestrategy",selecties.toString(),new QFilter[]{idFilter,statusFilter,enableFilter});
        if(quoteStrategy!=null) {
            // 判断分录里是否存在
            DynamicObjectCollection entrys = quoteStrategy.getDynamicObjectCollection("calentry");
            // An empty calentry means the calculation strategy cannot be listed there, so it fails
            // before the loop.
            if(entrys.size()==0){
                String msg = ResManager.loadKDString("定价过程对应的取价策略中已经删除对应的计算策略。", "PriceProcessServiceImpl_1", "mpscmm-msbd-mservice");
                return returnFailResult(msg);
            }
            // The match check runs before the last-index check, so a match at any index, even the
            // last, breaks out. Example with 3 entries: a match at index 1 breaks at i=1; with no
            // match, i=2 equals size-1 and the failure is returned.
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject calStrategy_s = ((DynamicObject) entrys.get(i)).getDynamicObject("calstrategy");
                if (calStrategy_s.getPkValue().equals(calStrategy.getPkValue())) {
                    break;
                }
                if (i == entrys.size() - 1) {
                    String msg = ResManager.loadKDString("定价过程对应的取价策略中已经删除对应的计算策略。", "PriceProcessServiceImpl_1", "mpscmm-msbd-mservice");
                    return returnFailResult(msg);
                }
            }
            //查找计算策略
            calStrategy = QuoteHelper.getSimpleCalcstrategyInfo(calStrategy.getPkValue());
            if(calStrategy!=null){
                QuoteCalcColl quoteCalcColl = new QuoteCalcColl(quoteStrategy);
                DynamicObject quoteEntity= priceProcess.getDynamicObject("quoteentity");
                // The sequence info is used only to carry the origin quote type, the quote entity
                // id, into applyStratege.
                QuoteStrategySeqInfo calSeqInfoCheck = new QuoteStrategySeqInfo(0, "", null, null, null, null);
                calSeqInfoCheck.setOrigialQuoteType(quoteEntity.getString("id"));
                quoteCalcColl.applyStratege(calStrategy, calSeqInfoCheck);
                // load runs after applyStratege, so the calc infos reflect the applied strategy.
                quoteCalcColl.load();                
                // 构建数据集
                DynamicObject quoteOrg= priceProcess.getDynamicObject("org");
                Long billID= priceProcess.getLong("billid");
                Long[] ids=new Long[]{billID};
                // The quote scheme is fetched for the process's org and quote entity, and
                // otherParam is passed through to it.
                QuoteStrategeColl quoteStrategeColl = QuoteHelper.fetchQuoteSchemeFromST(quoteOrg.getLong("id"), quoteEntity.getString("id"), otherParam);
                PriceEntityKeyInfo qccInfo = QuoteHelper.getQuoteCommonConst(quoteEntity.getString("id"), quoteStrategeColl);
                // 查询取价数据
                DataSet quoteOriginDataSet= QuoteHelper.buildQuoteDataSetByIDs(ids, quoteEntity.getString("id"), quoteStrategeColl, qccInfo);

                //过滤件
                Long billEntryID= priceProcess.getLong("entryid");
                // Rows are narrowed to one entry only when the entry id is positive and a second
                // left id field exists; the filter compares the field at index 1 with the entry
                // id. Otherwise every row for the bill is kept.
                if(billEntryID!=null&&billEntryID>0&&qccInfo.getLEFTIDFIELDS().size()>1){
                    quoteOriginDataSet = quoteOriginDataSet.filter(qccInfo.getLEFTIDFIELDS().get(1) + OperatorEnum.EQUALS.getProptery() + billEntryID);
                }
                QuoteParam quoteParam = new QuoteParam(quoteOriginDataSet, quoteOrg.getLong("id"), qccInfo, quoteEntity.getString("id"));
                // A logging proxy built with false and null arguments is given to the engine.
                QuoteLogProxy logProxys = new QuoteLogProxy(false, null, null, null, null, null);
                QuoteSimpleCalcEngine quoteSimpleCalcEngine = new QuoteSimpleCalcEngine(logProxys);
                // Only the first calculation info from the collection is priced.
                Map<String,Object> result= quoteSimpleCalcEngine.startQuote(quoteCalcColl.getQuoteCalcInfos().get(0),quoteStrategy,quoteParam);
                return result;
            }else{
                String msg = ResManager.loadKDString("定价过程对应的计算策略已经被删除或不可用。", "PriceProcessServiceImpl_2", "mpscmm-msbd-mservice");
                return returnFailResult(msg);
            }
        }else{
            String msg = ResManager.loadKDString("定价过程对应的取价策略已经被删除或不可用。", "PriceProcessServiceImpl_3", "mpscmm-msbd-mservice");
            return returnFailResult(msg);
        }
    }

    /**
     * Builds the failure map every error branch returns: "success" false and the message under
     * "msg".
     */
    private Map<String,Object> returnFailResult(String msg){
        Map<String,Object> result=new HashMap<>();
        result.put("msg",msg);
        result.put("success", Boolean.FALSE);
        return result;
    }
}
