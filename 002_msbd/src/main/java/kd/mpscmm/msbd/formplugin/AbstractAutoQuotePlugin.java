/*
 * Automatic price quoting for a bill form. When a watched field changes, propertyChanged fills in
 * any missing bill and entry ids, starts the progress bar and hands the change to
 * asyncQuoteHandler. The handler calls quote() on a copy of the bill and stores the result in the
 * page cache as JSON. Each onProgress tick reads that JSON and updateView writes the prices into
 * header and entry fields. State is shared through page cache keys (listen fields, progress flag,
 * empty-poll counter, price map, stop-change flag) and through two instance fields that memoize
 * the cached values. beforeBindData must load the listen fields before propertyChanged can react.
 */
package kd.mpscmm.msbd.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.business.service.AbstractMServiceAsyncHandler;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 自动取价基类插件
 */
public class AbstractAutoQuotePlugin extends AbstractBillPlugIn implements ProgresssListener {

    /**
     * Logs how long id filling and view refreshes take, keyed by page id.
     */
    private final static Log log = LogFactory.getLog(AbstractAutoQuotePlugin.class);

    /**
     * 记录自动取价对于监听的字段的缓存key
     */
    private final static String LISTEN_KEY = "AUTO_QUOTE_LISTEN";
    
    /**
     * 字段之间的分隔符
     */
    private final static String SEPARATOR = ",";

    /**
     * 取价系数单据名称
     */
    private final static String QUOTE_FACTOR_NAME = "plat_quotefactor";
    
    /**
     * 取价系数单据查询字段
     */
    private final static String QUOTE_FACTOR_PROPERTIES = "id,quotebill,status,enable,entryentity.quotefactornumber";

    /**
     * 进度条缓存开始标记
     */
    private final static String PROGRESS_START_KEY = "PROGRESS_START";

    /**
     * Value stored under PROGRESS_START_KEY while polling runs; isOnProgress compares against this
     * exact string.
     */
    private final static String PROGRESS_START = "start";

    /**
     * 价格字段列表对应key的缓存
     */
    private final static String PRICE_MAP_KEY = "PRICE_MAP";

    /**
     * 自动取价结果集合在缓存中的Key
     */
    private final static String QUOTE_RESULT_CACHE_KEY = "QUOTE_RESULT";

    /**
     * 自动取价结果集合的字段分隔符
     */
    private final static String QUOTE_RESULT_SEPARATOR = "\\$\\$";

    /**
     * 无效轮询次数缓存key
     */
    private final static String INVALID_POLLING_NUM_KEY = "INVALID_POLLING_NUM";

    /**
     * 最大无效轮询次数
     */
    private final static int INVALID_POLLING_MAX_NUM = 60;

    /**
     * These keys name the parts of the JSON map that serviceResult2PageCache builds and updateView
     * reads back, so both sides must keep using the same constants.
     */
    private final static String ORG_ID_KEY = "orgId";

    private final static String BILL_ID_KEY = "billId";

    private final static String HEAD_IS_COVER_KEY = "headIsCover";

    private final static String QUOTE_ENTRY_MAP_KEY = "entryMap";

    private final static String QUOTE_HEAD_MAP_KEY = "headMap";

    private final static String ENTRY_IS_COVER_KEY = "entryIsCover";

    private final static String STOP_CHANGE_KEY = "stopChange";

    /**
     * While this value sits under STOP_CHANGE_KEY, propertyChanged returns at once, so values
     * written by updateView do not start another quote.
     */
    private final static String STOP_CHANGE = "true";
    
    /**
     * Built during field initialization through the overridable addSpecialListenFields, so an
     * override runs before the subclass's own field initializers. Names in this set trigger
     * quoting even when the new value is blank or the name is not a listen field.
     */
    private final Set<String> specialListenFields = initSpecialListenFields();

    /**
     * 自动取价监听的字段
     */
    private Set<String> listenFields;

    /**
     * 价格字段列表对应key的缓存
     */
    private Map<Long, Map<String, Object>> priceMapKey;

    /***
     * 异步取价服务
     */
    private final AbstractMServiceAsyncHandler asyncQuoteHandler = new AbstractMServiceAsyncHandler() {
        @Override
        public String getResultCacheKey() {
            // Page cache key under which the handler's serialized result is stored and later read
            // by getAutoQuoteResult.
            return QUOTE_RESULT_CACHE_KEY;
        }

        @Override
        public String serviceResult2PageCache(Object mServiceResult) {
            // Outer keys are org ids. Inner keys are split on the regex for a literal "$$": four
            // parts mean bill, entry, an unused third part, and field; two parts mean bill and
            // header field. For example "100$$200$$x$$price" gives billId 100, entryId 200, field
            // price. Keys with any other part count are ignored. Only the last non-null org and
            // the last bill id seen are kept.
            Map<Long, Map<String, Object>> result = (Map<Long, Map<String, Object>>) mServiceResult;
            if (result.isEmpty()) {
                return null;
            }
            Map<String, Object> pageCacheMap = new HashMap<>(8);
            // isCover defaults to "A"; updateView overwrites existing values only for "B", so a
            // missing header flag means only blank header fields are filled.
            String orgId = null,billId = null,isCover = "A";
            Map<String, Map<String, Object>> entryMap = new HashMap<>();
            Map<String, String> entryIsCoverMap = new HashMap<>();
            Map<String, Object> headMap = new HashMap<>();
            for(Map.Entry<Long, Map<String, Object>> entry : result.entrySet()) {
                Map<String, Object> value = entry.getValue();
                if(value == null) {
                    continue;
                }
                orgId = entry.getKey().toString();
                for(Map.Entry<String, Object> subEntry : value.entrySet()) {
                    String key = subEntry.getKey();
                    String[] split = key.split(QUOTE_RESULT_SEPARATOR);
                    if(split.length == 4) {
                        billId = split[0];
                        String entryId = split[1];
                        String field = split[3];
                        // An "iscover" field holds the overwrite flag for that entry row rather
                        // than a price, so it is kept apart from the field values.
                        if("iscover".equals(field)) {
                            entryIsCoverMap.put(entryId, (String) subEntry.getValue());
                            continue;
                        }
                        Map<String, Object> fieldMap = entryMap.get(entryId);
                        if(fieldMap == null) {
                            fieldMap = new HashMap<>();
                        }
                        fieldMap.put(field,subEntry.getValue());
                        entryMap.put(entryId, fieldMap);
                    }else if(split.length == 2) {
                        billId = split[0];
                        String field = split[1];
                        if("iscover".equals(field)) {
                            isCover = (String)subEntry.getValue();
                            continue;
                        }
                        headMap.put(field, subEntry.getValue());
                    }
                }
            }
            // Without an org, a bill id or any header or entry value, no JSON is produced and null
            // is returned.
            if(orgId == null || billId == null || (entryMap.isEmpty() && headMap.isEmpty())) {
                return null;
            }
            pageCacheMap.put(ORG_ID_KEY, orgId);
            pageCacheMap.put(BILL_ID_KEY, billId);
            pageCacheMap.put(HEAD_IS_COVER_KEY, isCover);
            pageCacheMap.put(QUOTE_ENTRY_MAP_KEY, entryMap);
            pageCacheMap.put(QUOTE_HEAD_MAP_KEY, headMap);
            pageCacheMap.put(ENTRY_IS_COVER_KEY, entryIsCoverMap);
            return SerializationUtils.toJsonString(pageCacheMap);
        }

        @Override
        public Object invokeService() {
            // Runs the quote; its return value is what serviceResult2PageCache receives.
            return quote();
        }

        @Override
        public void dualException(Exception mServiceException) {

        }
    };

    /**
     * 单据注册事件监听子插件类，自动取价使用进度条增强子插件类 注册进度条进度监听
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        // Without a progress bar control no listener is added, and startProgress later returns
        // false, so quoting never starts.
        ProgressBar progressBar = getProgressBar();
        if (progressBar != null) {
            progressBar.addProgressListener(this);
        }
    }

    /**
     * 界面模型数据绑定前事件 注册事件，加载字段监听的集合
     *
     * @param event {@link EventObject}
     */
    @Override
    public void beforeBindData(EventObject event) {
        // 如果是非编辑状态而且直接注销自动取价，则不需要加载监听字段
        if (canEditStatus() || !cancelAutoQuote()) {
            // Loading is skipped only when the page is not editable and cancelAutoQuote returns
            // true.
            initAutoQuoteListenField();
        }
    }
    /**
     * propertyChanged事件监听 字段变动执行异步取价服务，需要字段监听集合不能为空，且监听字段为主字段的时候启用异步取价服务 异步取价取消情况下不开启
     *
     * @param args {@link PropertyChangedArgs}
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // Checked first so that setValue calls made by updateView while the flag is set are
        // ignored.
        String stopChange = getPageCache().get(STOP_CHANGE_KEY);
        if(STOP_CHANGE.equals(stopChange)) {
            return;
        }
        if (cancelAutoQuote()) {
            return;
        }
        // Null means no listen fields were cached, either because auto quote is off or because no
        // quote factor names any field.
        Set<String> listenFieldSet = getListenFieldsFromCache();
        if (listenFieldSet == null) {
            return;
        }
        if (listenFieldSet.isEmpty() && specialListenFields.isEmpty()) {
            return;
        }
        // Fields from specialListenFields skip the blank-value and membership checks below.
        IDataEntityProperty property = args.getProperty();
        String name = property.getName();
        if(!specialListenFields.contains(name)) {
            // 如果传入值为空或者不是自动取价相关的字段则不需要执行异步取价服务
            if (isChangeNull(args.getChangeSet()) || !listenFieldSet.contains(name)) {
                return;
            }
        }
        // With null the live bill is checked: a blank listen field in the header or in any entry
        // row stops the quote.
        if(isFieldsInvalid(null)) {
            return;
        }
        // Ids must exist before quoting, because the result is keyed by bill id and entry id, and
        // updateView matches rows by those ids.
        addPkValue();
        // 检查进度条是否开始成功
        if (!isOnProgress() && !startProgress()) {
            return;
        }
        // The handler receives the change and the page cache into which it writes its result.
        asyncQuoteHandler.propertyChanged(args,getPageCache());
    }

    /**
     * 进度条进度开始结束事件监听 每次轮询都会先做一次取价服务请求结果查询，当结果非空刷新页面
     *
     * @param progressEvent {@link ProgressEvent}
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        // Events from other progress bars on the form are ignored.
        ProgressBar source = (ProgressBar) progressEvent.getSource();
        if (!source.getKey().equals(getProgressBarKey())) {
            return;
        }
        // 判断页面状态
        if (!canEditStatus() || cancelAutoQuote()) {
            stopProgress();
            return;
        }
        // 查询取价缓存结果
        String quoteResult = getAutoQuoteResult();
        // 如果数据为空则不刷新
        if (StringUtils.isEmpty(quoteResult)) {
            // Counts consecutive empty polls. startProgress stores "0", so the first empty poll
            // stores 1 and the 59th stores 59. On the 60th the count reaches
            // getInvalidPollingMaxNum() and polling stops. A missing counter also starts at 1.
            String invalidNumStr = getCache(INVALID_POLLING_NUM_KEY);
            int newInvalidNum = 1;
            if (invalidNumStr != null) {
                newInvalidNum = Integer.parseInt(invalidNumStr) + 1;
                if (newInvalidNum >= getInvalidPollingMaxNum()) {
                    stopProgress();
                    return;
                }
            }
            putCache(INVALID_POLLING_NUM_KEY, String.valueOf(newInvalidNum));
            return;
        }
        // 重置无效轮询次数
        long startTime = System.currentTimeMillis();
        // A result resets the counter but does not stop the bar, so later changes can still be
        // picked up.
        putCache(INVALID_POLLING_NUM_KEY, "0");
        // 刷新界面数据
        if(updateView(quoteResult) && isCloseListener()) {
            afterUpdateView();
            log.info("【自动取价】刷新页面完成，pageId=" + getPageCache().getPageId() + "，耗时：" + (System.currentTimeMillis() - startTime));
        }
    }

    /**
     * 写缓存
     *
     * @param key
     * @param value
     */
    public void putCache(String key, String value) {
        // When there is no page cache the write is silently skipped; getCache then returns null
        // and removeCache does nothing.
        IPageCache pageCache = getPageCache();
        if (pageCache != null)
            pageCache.put(key, value);
    }

    /**
     * 取缓存
     *
     * @param key
     * @return
     */
    public String getCache(String key) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return null;
        }
        return pageCache.get(key);
    }

    /**
     * 删除缓存
     *
     * @param key
     */
    public void removeCache(String key) {
        IPageCache pageCache = getPageCache();
        if (pageCache == null) {
            return;
        }
        pageCache.remove(key);
    }

    /**
     * 需要自己实现，获取单据主组织字段标识
     *
     * @return
     */
    protected String getMainOrgKey() {
        // Returns null here, so subclasses must override it. isAutoQuote, getQuoteParam and
        // updateView all read the organization through this key.
        return null;
    }

    /**
     * 需要自己实现，获取参与取价的单据分录标识
     *
     * @return
     */
    protected String getQuoteBillEntryNumber() {
        // Returns null here. addPkValue then fills only the bill id, and updateView looks up the
        // entry collection by this key.
        return null;
    }

    /**
     * 获取组织自动取价参数，可以继续进行取消自动取价的逻辑
     *
     * @return {true 开启自动取价}
     */
    protected boolean isAutoQuote() {
        // With no organization the result is false. For bills of app "sm" or "pm", the org's
        // isautoquote system parameter decides, and a missing parameter counts as false. Every
        // other app gets true.
        String quoteOrgProperty = getMainOrgKey();
        DynamicObject org = (DynamicObject) getModel().getValue(quoteOrgProperty);
        if (org == null) {
            return false;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(getQuoteBillNumber());
        if ("sm".equals(dataEntityType.getAppId())) {
            Boolean isautoquote = (Boolean) SysParamHelper.getSysParam4sm((Long) org.getPkValue(),
                    "isautoquote");
            if (isautoquote == null) {
                return false;
            }
            return isautoquote;
        } else if ("pm".equals(dataEntityType.getAppId())) {
            Boolean isautoquote = (Boolean) SysParamHelper.getSysParam4pm((Long) org.getPkValue(),
                    "isautoquote");
            if (isautoquote == null) {
                return false;
            }
            return isautoquote;
        }
        return true;
    }

    /**
     * 子类可以通过重写此方法来关闭listener
     *
     * @return 默认不关闭listener
     */
    protected boolean isCloseListener() {
        // Returning true makes updateView set the stop-change flag around its writes and lets
        // onProgress call afterUpdateView.
        return false;
    }

    /**
     * 获取自动取价单据标识，默认为当前单据标识
     *
     * @return
     */
    protected String getQuoteBillNumber() {
        // Defaults to the entity name of the current model. The same number selects quote factors,
        // price keys and the fetchPrice target.
        String name = getModel().getDataEntityType().getName();
        return name;
    }

    /**
     * 子插件添加额外的监听字段
     *
     * @param specialListenKeys 额外的监听字段
     */
    protected void addSpecialListenFields(Set<String> specialListenKeys) {
    }

    /**
     * 子类可以通过重写此方法来关闭自动取价
     *
     * @return 默认不关闭自动取价
     */
    protected boolean cancelAutoQuote() {
        // Consulted in beforeBindData, propertyChanged and onProgress; returning true also stops a
        // running progress bar on its next tick.
        return false;
    }

    /**
     * 刷新页面之后执行的逻辑
     */
    protected void afterUpdateView() {

    }

    /**
     * 进度条的key，子类可以可以根据需求自定义进度条的id
     *
     * @return
     */
    protected String getProgressBarKey() {
        // Must match the key of a progress bar control on the form, or quoting never starts.
        return "autoquotebar";
    }

    /**
     * 初始化自动取价监听字段列表
     */
    private void initAutoQuoteListenField() {
        // 首先判断自动取价状态
        if (isAutoQuote()) {
            // Queries only once per page: skipped when the instance field is already set or the
            // page cache already holds the string.
            if (listenFields == null && getCache(LISTEN_KEY) == null) {
                cacheListenFields();
            }
        } else {
            // 如果此时自动取价是false，清空缓存
            listenFields = null;
            // Clearing both copies makes getListenFieldsFromCache return null, which turns
            // propertyChanged into a no-op.
            removeCache(LISTEN_KEY);
        }
    }

    /**
     * 判断ID为空
     * @param rowId
     * @return
     */
    private boolean isLongBlank(Long rowId) {
        // An id of 0 is treated the same as a missing id.
        return rowId == null || 0L == rowId;
    }

    /**
     * 判断某个字段是否是空值
     */
    private boolean isChangeNull(ChangeData[] changeSet) {
        // A single blank new value in a multi-row change set is enough to return true.
        for (ChangeData data : changeSet) {
            Object newValue = data.getNewValue();
            if (isFieldBlank(newValue)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 异步取价主要方法
     *
     * @return
     */
    private Object quote() {
        // Works on a cloned bill keyed by its org id. It then gets the price field keys for that
        // org, builds the per-entry service parameters and calls fetchPrice with "auto" set to
        // "1".
        Map<Long, List<DynamicObject>> param = getQuoteParam(true);
        if (param.isEmpty()) {
            return null;
        }
        // 根据组织获取取价字段列表
        Map<Long, Map<String, Object>> priceMapKeyFromCache = getPriceMapKeyFromCache(param.keySet());
        // Null here comes from fetchPriceConditonKey returning null; no quote is made.
        if (priceMapKeyFromCache == null) {
            log.info("【自动取价】取价服务queryMapKeyIgnoreExp获取数据失败");
            return null;
        }
        // 构建服务转参用Map
        Map<Long, List<Map<String, Object>>> propertiesMap = FetchPriceHelper.buildMap4Entry(priceMapKeyFromCache,
                param);
        // 封装其他参数
        Map<String, Object> quoteParam = new HashMap<>(2);
        quoteParam.put("auto", "1");
        return FetchPriceHelper.fetchPrice(getQuoteBillNumber(), propertiesMap, quoteParam);
    }

    private void addPkValue() {
        // Fetches all missing ids in one genLongIds call. For example, a new bill with two new
        // rows asks for 3 ids: longIds[0] goes to the bill, and [1] and [2] go to the rows in
        // entry order.
        long startTime = System.currentTimeMillis();
        // 确定单据和分录的ID，不存在补充ID
        boolean noBillId = false;
        List<DynamicObject> todoEntryList = new ArrayList<>();
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity(true);
        Long billId = (Long) bill.getPkValue();
        if(isLongBlank(billId)) {
            noBillId = true;
        }
        String entryNumber = getQuoteBillEntryNumber();
        if(!StringUtils.isEmpty(entryNumber)) {
            DynamicObjectCollection entry = bill.getDynamicObjectCollection(entryNumber);
            if(entry != null) {
                for (DynamicObject row : entry) {
                    Long entryId = (Long) row.getPkValue();
                    if(isLongBlank(entryId)) {
                        todoEntryList.add(row);
                    }
                }
            }
        }
        // When nothing is missing, no id request is made at all.
        int idCount = todoEntryList.size();
        if(noBillId) {
            idCount += 1;
        }
        if(idCount == 0) {
            return;
        }
        long[] longIds = DBServiceHelper.genLongIds(null, idCount);
        int startIndex = 0;
        if(noBillId) {
            // The bill id is set through the model while entry ids are set on the row objects
            // directly.
            model.setValue("id", longIds[startIndex]);
            startIndex = 1;
        }
        for (int i = 0; i < todoEntryList.size(); i++) {
            DynamicObject row = todoEntryList.get(i);
            row.set("id",longIds[i+startIndex]);
        }
        log.info("【自动取价】pageId=" + getPageCache().getPageId() + "，补充ID耗时：" + (System.currentTimeMillis() - startTime));
    }

    protected Map<Long, List<DynamicObject>> getQuoteParam(boolean isNeedClone) {
        IDataModel model = getModel();
        DynamicObject bill = model.getDataEntity(true);
        DynamicObject cloneBill = bill;
        if (isNeedClone) {
            // The quote then works on the object returned by OrmUtils.clone rather than on the
            // bill the form keeps editing.
            cloneBill = (DynamicObject) OrmUtils.clone(bill, true, false);
        }
        // 完备性校验
        if(isFieldsInvalid(cloneBill)) {
            log.info("【自动取价】异步线程字段完备性校验不通过");
            return Collections.emptyMap();
        }
        Map<Long, List<DynamicObject>> param = new HashMap<>(4);
        List<DynamicObject> list = new ArrayList<>(1);
        list.add(cloneBill);
        DynamicObject org = cloneBill.getDynamicObject(getMainOrgKey());
        if(org == null) {
            log.info("【自动取价】获取取价组织失败");
            return Collections.emptyMap();
        }
        // The map always holds one entry: the org id mapped to a one-element list holding the
        // bill.
        param.put((Long) org.getPkValue(), list);
        return param;
    }

    /**
     * 根据组织获取单据对应的取价字段列表
     *
     * @param orgIds 主表_根据主组织映射的组织id
     * @return
     */
    protected Map<Long, Map<String, Object>> getPriceMapKeyFromCache(Set<Long> orgIds) {
        // Looks in three places: the instance field, then the JSON in the page cache, then the
        // service. A cached map is used only if it covers every requested org id.
        if (priceMapKey != null && priceMapKey.keySet().containsAll(orgIds)) {
            return priceMapKey;
        }
        String priceMapStr = getCache(PRICE_MAP_KEY);
        if (priceMapStr != null) {
            Map<String, Map<String, Object>> temp = (Map<String, Map<String, Object>>) SerializationUtils
                    .fromJsonString(priceMapStr, Map.class);
            // JSON object keys come back as strings, so they are parsed into Long org ids.
            priceMapKey = new HashMap<>(temp.size() << 1);
            for (Map.Entry<String, Map<String, Object>> mapEntry : temp.entrySet()) {
                priceMapKey.put(Long.parseLong(mapEntry.getKey()), mapEntry.getValue());
            }
            if (priceMapKey.keySet().containsAll(orgIds)) {
                return priceMapKey;
            }
        }
        // A service result replaces the whole cached map rather than being merged into it.
        Map<Long, Map<String, Object>> map = FetchPriceHelper.fetchPriceConditonKey(orgIds, getQuoteBillNumber());
        if (map == null) {
            return null;
        }
        // 将其加入缓存
        putCache(PRICE_MAP_KEY, SerializationUtils.toJsonString(map));
        priceMapKey = map;
        return priceMapKey;
    }

    /**
     * 获取自动取价服务数据
     *
     * @return 由异步服务查询的自动取价结果，没有则返回null
     */
    private String getAutoQuoteResult() {
        // Returns null or an empty string until the handler has stored a result.
        return asyncQuoteHandler.getResultFromCache(getPageCache());
    }

    /**
     * 获得了自动取价服务数据之后的界面刷新逻辑
     *
     * @param quoteResult 自动取价服务数据（json）
     */
    private boolean updateView(String quoteResult) {
        // Applies the result only if its org id and bill id still match the form, and returns
        // whether any field was set.
        log.info("获取自动取价服务数据，pageId=" + getPageCache().getPageId() + "，quoteResult=" + quoteResult);
        IDataModel model = getModel();
        Map<String, Object> result = (Map<String, Object>) SerializationUtils.fromJsonString(quoteResult, Map.class);
        // 此时数据正常获取，判断合法性，校验:组织+主表ID
        DynamicObject org = (DynamicObject) model.getValue(getMainOrgKey());
        if(org == null) {
            return false;
        }
        Long orgId = (Long) org.getPkValue();
        String quoteOrgId = (String) result.get(ORG_ID_KEY);
        if (!orgId.toString().equals(quoteOrgId)) {
            return false;
        }
        String quoteBillId = (String) result.get(BILL_ID_KEY);
        DynamicObject bill = model.getDataEntity(true);
        Long billId = (Long) bill.getPkValue();
        if (billId == null || !billId.toString().equals(quoteBillId)) {
            return false;
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection(getQuoteBillEntryNumber());
        if(entry == null) {
            return false;
        }
        // 表头、分录是否都覆盖处理
        boolean headIsCover = "B".equals(result.get(HEAD_IS_COVER_KEY));
        boolean isUpdate = false;
        // Set before any setValue so the writes below do not trigger propertyChanged quoting.
        if(isCloseListener()) {
            putCache(STOP_CHANGE_KEY,STOP_CHANGE);
        }
        // 表头赋值
        Map<String, Object> quoteHeadMap = (Map<String, Object>) result.get(QUOTE_HEAD_MAP_KEY);
        if(quoteHeadMap != null) {
            for(Map.Entry<String, Object> quoteHeadField : quoteHeadMap.entrySet()) {
                String key = quoteHeadField.getKey();
                Object oldValue = model.getValue(key);
                if (headIsCover || isFieldBlank(oldValue)) {
                    Object newValue = quoteHeadField.getValue();
                    //基础资料字段接口返回的是0，要设置成null
                    if(oldValue instanceof DynamicObject  && isZero(newValue)) {
                        newValue = null;
                    }
                    model.setValue(key, newValue);
                    isUpdate = true;
                }
            }
        }
        Map<String, Map<String, Object>> quoteEntryMap = (Map<String, Map<String, Object>>) result.get(QUOTE_ENTRY_MAP_KEY);
        Map<String, String> entryIsCoverMap = (Map<String, String>) result.get(ENTRY_IS_COVER_KEY);
        // Without entry results the stop flag is cleared here, and only the header outcome is
        // returned.
        if(quoteEntryMap == null || quoteEntryMap.isEmpty()) {
            if(isCloseListener()) {
                removeCache(STOP_CHANGE_KEY);
            }
            log.info("自动取价服务页面刷新完成。");
            return isUpdate;
        }
        // 分录赋值
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            Long rowId = (Long) row.getPkValue();
            if(isLongBlank(rowId)) {
                continue;
            }
            Map<String, Object> quoteFieldMap = quoteEntryMap.get(rowId.toString());
            if(quoteFieldMap == null) {
                continue;
            }
            // Each row carries its own overwrite flag, independent of the header flag.
            boolean rowIsCover = "B".equals(entryIsCoverMap.get(rowId.toString()));
            for(Map.Entry<String, Object> quoteEntryField : quoteFieldMap.entrySet()) {
                String key = quoteEntryField.getKey();
                Object oldValue = model.getValue(key,i);
                if(rowIsCover || isFieldBlank(oldValue)) {
                    Object newValue = quoteEntryField.getValue();
                    //基础资料字段接口返回的是0，要设置成null
                    if(oldValue instanceof DynamicObject  && isZero(newValue)) {
                        newValue = null;
                    }
                    model.setValue(key,newValue,i);
                    isUpdate = true;
                }
            }
        }
        // Cleared after all writes so user edits are watched again.
        if(isCloseListener()) {
            removeCache(STOP_CHANGE_KEY);
        }

        log.info("自动取价服务页面刷新完成。");
        return isUpdate;
    }

    /**
     * Treats only Integer, Long and BigDecimal zero as zero. Any other type, including the string
     * "0", returns false.
     */
    private boolean isZero(Object newValue) {
        if(newValue instanceof Integer) {
            return 0 == (Integer)newValue;
        }
        if(newValue instanceof Long) {
            return 0 == (Long)newValue;
        }
        if(newValue instanceof BigDecimal) {
            return BigDecimalUtil.isZero((BigDecimal)newValue);
        }
        return false;
    }

    /**
     * 结束进度条
     */
    private void stopProgress() {
        // Clearing both keys lets the next field change start a new polling session from a zero
        // count.
        removeCache(PROGRESS_START_KEY);
        removeCache(INVALID_POLLING_NUM_KEY);
        getProgressBar().stop();
    }

    /**
     * 开始进度条
     * @return 开始成功返回true
     */
    private boolean startProgress() {
        ProgressBar progressBar = getProgressBar();
        if (progressBar == null) {
            return false;
        }
        // The flag and the counter are written before start, so the first onProgress tick already
        // sees a running session.
        putCache(PROGRESS_START_KEY, PROGRESS_START);
        putCache(INVALID_POLLING_NUM_KEY, "0");
        progressBar.start();
        return true;
    }

    /**
     * 是否正在自动取价
     * @return true:正在取价
     */
    private boolean isOnProgress() {
        // True only while PROGRESS_START_KEY holds "start".
        return PROGRESS_START.equals(getCache(PROGRESS_START_KEY));
    }

    /**
     * 字段完备性校验
     * @return true:不通过,false:通过
     */
    private boolean isFieldsInvalid(DynamicObject bill) {
        // Returns true when the check fails. With no listen fields loaded it passes. Header fields
        // are checked on the bill itself, and entry fields on every row of their entry, so an
        // empty or missing entry passes. Fields with any other parent type are not checked.
        if(listenFields == null) {
            return false;
        }
        IDataModel model = getModel();
        if(bill == null) {
            bill = model.getDataEntity(true);
        }
        for(String field : listenFields) {
            IDataEntityProperty property = model.getProperty(field);
            IDataEntityType parent = property.getParent();
            if(parent instanceof BillEntityType) {
                if(isFieldBlank(bill.get(field))) {
                    return true;
                }
            }else if(parent instanceof EntryType) {
                DynamicObjectCollection entry = bill.getDynamicObjectCollection(parent.getName());
                if(entry == null) {
                    continue;
                }
                for(DynamicObject row : entry) {
                    if (isFieldBlank(row.get(field))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts null, a blank string, a zero BigDecimal and a null or zero Long as blank. Every other
     * type, such as an Integer 0 or a base-data object, is not blank.
     */
    private boolean isFieldBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return StringUtils.isBlank(value);
        }
        if (value instanceof BigDecimal) {
            return BigDecimalUtil.isZero((BigDecimal) value);
        }
        if (value instanceof Long) {
            return isLongBlank((Long) value);
        }
        return false;
    }

    /**
     * 从缓存中获取自动取价监听字段组
     *
     * @return Set<String>
     */
    private Set<String> getListenFieldsFromCache() {
        // Memoizes the set parsed from the comma-joined string cached by cacheListenFields.
        if (listenFields != null) {
            return listenFields;
        }
        String listenFieldStr = getCache(LISTEN_KEY);
        if (StringUtils.isEmpty(listenFieldStr)) {
            return null;
        }
        String[] listenFieldArray = listenFieldStr.split(SEPARATOR);
        listenFields = new HashSet<>(Arrays.asList(listenFieldArray));
        return listenFields;
    }


    /**
     *  缓存单据自动取价的监听字段
     */
    private void cacheListenFields() {
        String listenFieldStr = queryListenFields();
        // An empty result is not cached, so getListenFieldsFromCache keeps returning null for this
        // page.
        if (StringUtils.isEmpty(listenFieldStr)) {
            return;
        }
        log.info("【自动取价】页面初始化缓存监听字段：" + listenFieldStr);
        putCache(LISTEN_KEY, listenFieldStr);
    }

    /**
     * 初始化特殊监听字段，避免重复监听
     * @return Set<String>
     */
    private Set<String> initSpecialListenFields() {
        Set<String> fields = new HashSet<>();
        // Lets a subclass add its own extra trigger fields.
        addSpecialListenFields(fields);
        return fields;
    }

    /**
     * 查询模型里面单据的取价系数
     *
     * @return 拼串格式为：“字段名1,字段名2”
     */
    private String queryListenFields() {
        // Selects quote factor records for this bill whose status is "C" and whose enable is "1".
        // A field number appearing in several rows is joined more than once; the later HashSet
        // removes the duplicates.
        QFilter qFilter = new QFilter("quotebill", "=", getQuoteBillNumber());
        qFilter.and("status", "=", "C").and("enable", "=", "1");
        // 字段之间用,分割
        StringJoiner listenFiledJoiner = new StringJoiner(SEPARATOR, "", "");
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                QUOTE_FACTOR_NAME,
                QUOTE_FACTOR_PROPERTIES,
                qFilter.toArray(),
                null)) {
            for (Row row : dataSet) {
                String listenFiledKey = row.getString("entryentity.quotefactornumber");
                if (StringUtils.isEmpty(listenFiledKey)) {
                    continue;
                }
                listenFiledJoiner.add(listenFiledKey);
            }
        }
        return listenFiledJoiner.toString();
    }

    /**
     * 页面状态是否支持编辑
     *
     * @return true 可以编辑
     */
    private boolean canEditStatus() {
        // Returns false in VIEW status. Otherwise the page is editable only when the bill status
        // is ADDNEW or EDIT.
        BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
        OperationStatus status = billShowParameter.getStatus();
        if (OperationStatus.VIEW.equals(status)) {
            return false;
        }
        BillOperationStatus billStatus = billShowParameter.getBillStatus();
        return BillOperationStatus.ADDNEW.equals(billStatus) || BillOperationStatus.EDIT.equals(billStatus);
    }

    /**
     * 获取进度条控件
     *
     * @return {@link ProgressBar}
     */
    private ProgressBar getProgressBar() {
        // Returns whatever getControl gives for the key; registerListener and startProgress check
        // it for null.
        return getControl(getProgressBarKey());
    }

    /**
     * 获取最大无效轮询次数，默认是60次
     *
     * @return
     */
    private int getInvalidPollingMaxNum() {
        // Fixed at 60 empty polls.
        return INVALID_POLLING_MAX_NUM;
    }
}
