/*
 * Runs after a push-down conversion to fetch prices automatically on the generated target bills.
 * Each target bill is grouped by the organization in the field chosen by getQuoteOrgField. Bills
 * with no organization are left out, and so are bills whose organization has the isautoquote flag
 * off. The flag is read once per organization and kept in org2Flag for the rest of the call. The
 * grouped bills, keyed by organization id, then go in one batch to
 * FetchPriceHelper.updateBillPriceInfo with the target bill type name.
 */
package kd.mpscmm.msbd.botp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;

/**
 * <P> 下推自动取价转换插件（采购/销售）</P>
 */
public class SCMCBillConvertQuotePlugin extends AbstractConvertPlugIn {

    private final static Log log = LogFactory.getLog(SCMCBillConvertQuotePlugin.class);

    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());


        BillEntityType tgtMainType = getTgtMainType();
        String appId = tgtMainType.getAppId();
        final Map<Long,Boolean> org2Flag = new HashMap<>();
        Map<Long, List<DynamicObject>> orgAndBill = new HashMap();

        log.info(getLogMsg( "下推自动取价开始"));

        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObject org = (DynamicObject) bill.get(getQuoteOrgField());
            if(org==null){
                continue;
            }
            // The flag is looked up once per organization id. For appId sm the sales parameter is
            // read and for pm the purchase one. For any other app, or a null parameter, the flag
            // defaults to true, so auto quoting stays on unless a parameter turns it off.
            org2Flag.computeIfAbsent((Long)org.getPkValue(),(key)->{
                Object param=null;
                if("sm".equals(appId)){
                    log.info(getLogMsg( "销售"));
                    param=SysParamHelper.getSysParam4sm((Long) org.getPkValue(),"isautoquote");
                }
                if("pm".equals(appId)){
                    log.info(getLogMsg( "采购"));
                    param=SysParamHelper.getSysParam4pm((Long) org.getPkValue(),"isautoquote");
                }
                if(param==null){
                    log.info(getLogMsg( "PARAM is NULL"));
                    param=Boolean.TRUE;
                }
                return (Boolean) param;
            });
            boolean isAutoQuote = org2Flag.get(org.getPkValue());
            if (!isAutoQuote) {
                log.info(getLogMsg("end" ));
                continue;
            }
            else{
                log.info(getLogMsg("真正开始自动下推取价" ));
                List<DynamicObject> billList = orgAndBill.computeIfAbsent((Long) org.getPkValue(), k -> new ArrayList<>());
                billList.add(bill);
            }
        }

        // This runs even when no bill qualified, in which case orgAndBill is empty; the third
        // argument is always a new empty map.
        FetchPriceHelper.updateBillPriceInfo(orgAndBill,tgtMainType.getName(),new HashMap<>());

        log.info(getLogMsg("下推自动取价结束"));
    }

    /**
     * 返回取价组织字段：默认为主组织字段；库存应用单据或采购申请单存在bizorg时返回bizorg
     */
    protected String getQuoteOrgField() {
        String orgProperty = getTgtMainType().getMainOrg();

        // Both conditions must hold: the app is im or the type is pm_requirapplybill, and the type
        // has a bizorg field. For example, an im type without bizorg still returns the main org.
        if(("im".equals(getTgtMainType().getAppId()) || "pm_requirapplybill".equals(getTgtMainType().getName()))&&getTgtMainType().getAllFields().containsKey("bizorg")){
            orgProperty="bizorg";
        }

        return orgProperty;
    }

    /**
     * 日志信息组装
     */
    private String getLogMsg(String msg) {
        return new StringBuilder("quote=").append(msg).toString();
    }
}
