/*
 * Creates workbench task records from bill operations. doExecute reads an entity type, an
 * operation key and a JSON id list from the transaction parameter and passes them to addWbTask.
 * addWbTask loads the enabled task service configs for that bill type and operation, then loads
 * the bills. For each config it narrows the bills, or their entry rows, with the config's saved
 * filter and builds one msbd_wb_task_manage record per match. Each record gets a subject built
 * from the config's template, source references, an org, and a group and operator from a workbench
 * extension plugin. All records are saved in one call.
 */
package kd.mpscmm.msbd.mservice.workbench;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskCreateService;
import kd.mpscmm.msbd.workbench.ext.InvWorkBenchDefaultExpand;
import kd.sdk.mpscmm.msbd.expoint.workbench.BizOperatorAndGroup;
import kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin;

/**
 * Runs as a transactional service through BaseECService and also implements IdempotentService, so
 * the framework can ask it for idempotency properties alongside doExecute.
 */
public class WorkBenchTaskCreateServiceImpl extends BaseECService implements WorkBenchTaskCreateService, IdempotentService {

    private final static Log logger = LogFactory.getLog(WorkBenchTaskCreateServiceImpl.class);

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        long startTime = System.currentTimeMillis();
        // The properties come from DefaultEcServiceIdempotentPropHelper, keyed by this class name
        // and the raw parameter, with the current time in milliseconds as the start time.
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param, startTime);
    }

    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        logger.info("WorkBenchTaskListServiceImpl.doExecute()开始工作台任务流程服务:");
        // The parameter must be a CommonParam holding "entitytype" (the bill entity number),
        // "operationKey" and "ids", a JSON array string that fastjson parses into a list of plain
        // objects.
        CommonParam commonParam = (CommonParam) param;
        String entityType = (String) commonParam.get("entitytype");
        String operationKey = (String) commonParam.get("operationKey");
        String ids = (String) commonParam.get("ids");
        List<Object> idList = JSON.parseArray(ids, Object.class);
        RequestContext requestContext = RequestContext.get();
        // When the request context has no user, the user id is set to "1" so that later code
        // reading the current user, such as the creator field of each task, has a value.
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
        addWbTask(idList, entityType, operationKey);
        // No response payload is returned; the only effect is the tasks saved by addWbTask.
        return null;
    }

    /**
     * 工作台任务创建
     */
    @Override
    public void addWbTask(List<Object> billIds, String billType, String operationKey) {
        // Nothing happens without at least one matching config. The empty case is only logged, so
        // callers see no error.
        DynamicObject[] workBenchConfig = loadTaskServiceConfigs(billType, operationKey);
        if (workBenchConfig == null || workBenchConfig.length == 0) {
            logger.info("查询任务服务配置为空，请求参数，单据类型:" + billType + "，操作：" + operationKey);
            return;
        }
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        // Full bills are loaded with their main entity type, so entry collections and header
        // fields are available later for subjects, org lookups and the plugin.
        DynamicObject[] bizDataArr = BusinessDataServiceHelper.load(billIds.toArray(), billEntityType);
        if (bizDataArr == null || bizDataArr.length == 0) {
            logger.info("查询单据为空，请求参数，单据类型:" + billType + "，id：" + JSON.toJSONString(billIds));
            return;
        }
        // One list collects the tasks from every config and every bill, so each bill can produce
        // several tasks when several configs match.
        List<DynamicObject> taskList = new ArrayList<>(bizDataArr.length);
        for (DynamicObject workBenchCf : workBenchConfig) {
            // The filter is null when the config has no filter JSON, and the two matching helpers
            // treat null as "no restriction".
            QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
            boolean genTaskByEntry = workBenchCf.getBoolean("gentaskbyentry");
            if (genTaskByEntry) {
                String entryKey = workBenchCf.getString("entrykey");//分录key
                // A null result means every entry row qualifies. An empty list means none does, so
                // no entry tasks are created for this config.
                List<Object> matchedEntryIds = getMatchedEntryIds(billType, entryKey, billIds, qFilter);
                for (DynamicObject bizData : bizDataArr) {
                    genTaskByEntry(billType, bizData, taskList, workBenchCf, matchedEntryIds);
                }
            } else {
                // Without a filter this is the incoming id list itself. With a filter it holds
                // only the ids the query returned, and an empty result skips the config.
                List<Object> matchedIds = getMatchedBillIds(billType, billIds, qFilter);
                if (matchedIds == null || matchedIds.isEmpty()) {
                    continue;
                }
                for (DynamicObject bizData : bizDataArr) {
                    // Membership uses equals on the primary key value, so a bill takes part only
                    // if its pk equals an id in the matched list.
                    if (!matchedIds.contains(bizData.getPkValue())) {//过滤不符合条件的单据
                        continue;
                    }
                    genTask(billType, bizData, taskList, workBenchCf);
                }
            }
        }
        if (!taskList.isEmpty()) {
            // Everything built above is written in a single save. If no config matched any bill,
            // nothing is written.
            SaveServiceHelper.save(taskList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Builds one header-level task for a bill. The subject template in "tasksubjectcfg" is JSON
     * with a "config" list of items, each with optional "const" and "billfield" keys, and an
     * optional "split" separator. An empty template gives an empty subject.
     */
    private void genTask(String billType, DynamicObject bizData, List<DynamicObject> taskList, DynamicObject workBenchCf) {
        DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
        String bizOrgKey = workBenchCf.getString("bizorg");
        String taskSubjectCfg = workBenchCf.getString("tasksubjectcfg");
        List<Map<String, String>> taskSubjectConfList = Collections.emptyList();
        String splitSign = "";
        if (StringUtils.isNotEmpty(taskSubjectCfg)) {
            Map<String, Object> taskSubjectConfMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(taskSubjectCfg, Map.class);
            taskSubjectConfList =
                    (List<Map<String, String>>) taskSubjectConfMap.getOrDefault("config", Collections.emptyList());
            splitSign = (String) taskSubjectConfMap.getOrDefault("split", "");
        }

        // for业务组、业务员扩展插件获取
        String domainNumber = wbTaskServiceGroup.getString("domain.number");

        PluginProxy<IWorkBenchPlugin> pluginProxy = getWorkBenchPluginPluginProxy(domainNumber);

        IDataEntityType dataEntityType = bizData.getDataEntityType();
        // The cast assumes the bill's type is a BillEntityType. getBillNo names the bill number
        // field, and an empty name leaves srcbillno as an empty string.
        String numberField = ((BillEntityType) dataEntityType).getBillNo();

        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        DynamicObject taskManage = BusinessDataServiceHelper.newDynamicObject("msbd_wb_task_manage");
        String subject = genSubject(splitSign, taskSubjectConfList, false, null, bizData,
                null, properties);//处理主题字段
        taskManage.set("subject", subject);
        taskManage.set("srcbillno", StringUtils.isEmpty(numberField) ? "" : bizData.getString(numberField));
        taskManage.set("srcid", bizData.getPkValue());
        // "bizorg" is a field key on the bill header. When it is blank the org is set to 0L
        // instead of being left unset.
        taskManage.set("org", StringUtils.isNotEmpty(bizOrgKey) ? bizData.get(bizOrgKey) : 0L);
        taskManage.set("tasktype", wbTaskServiceGroup);
        // Every new task starts with status code "A", whether it comes from a bill or from an
        // entry row.
        taskManage.set("taskstatus", "A");
        taskManage.set("srcobj", billType);
        taskManage.set("creator", UserServiceHelper.getCurrentUserId());
        // 业务组、业务员扩展插件
        getBizGroupAndUser(bizData, false, pluginProxy, null, taskManage);
        taskList.add(taskManage);
    }

    /**
     * Entry-level variant: builds one task per row of the entry collection named by the config's
     * "entrykey", skipping rows not in matchedEntryIds when that list is non-null.
     */
    private void genTaskByEntry(String billType, DynamicObject bizData, List<DynamicObject> taskList, DynamicObject workBenchCf, List<Object> matchedEntryIds) {
        DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
        String bizOrgKey = workBenchCf.getString("bizorg");
        String taskSubjectCfg = workBenchCf.getString("tasksubjectcfg");
        List<Map<String, String>> taskSubjectConfList = Collections.emptyList();

        // for业务组、业务员扩展插件获取
        String domainNumber = wbTaskServiceGroup.getString("domain.number");

        PluginProxy<IWorkBenchPlugin> pluginProxy = getWorkBenchPluginPluginProxy(domainNumber);

        String splitSign = "";
        if (StringUtils.isNotEmpty(taskSubjectCfg)) {
            Map<String, Object> taskSubjectConfMap =
                    (Map<String, Object>) SerializationUtils.fromJsonString(taskSubjectCfg, Map.class);
            taskSubjectConfList =
                    (List<Map<String, String>>) taskSubjectConfMap.getOrDefault("config", Collections.emptyList());//字段列表
            splitSign = (String) taskSubjectConfMap.getOrDefault("split", "");
        }
        IDataEntityType dataEntityType = bizData.getDataEntityType();
        String numberField = ((BillEntityType) dataEntityType).getBillNo();//单据编号字段
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        // A dotted "bizorg" such as "billentry.org" splits into two parts, and the second part is
        // read from each entry row. Any other form is read from the bill header as is. The first
        // part is not checked against entryKey.
        String[] orgKeySplit = bizOrgKey.split("\\.");
        String entryKey = workBenchCf.getString("entrykey");//分录key
        DynamicObjectCollection entryCollection = bizData.getDynamicObjectCollection(entryKey);
        for (DynamicObject entryData : entryCollection) {
            // Rows are matched by their "id" value against the entry ids returned by the filtered
            // query.
            if (matchedEntryIds != null && !matchedEntryIds.contains(entryData.get("id"))) {
                continue;
            }
            DynamicObject taskManage = BusinessDataServiceHelper.newDynamicObject("msbd_wb_task_manage");
            // The subject is built per row, so template fields under this entry key read the
            // current row's values.
            String subject = genSubject(splitSign, taskSubjectConfList, true, entryKey, bizData,
                    entryData, properties);//处理主题字段
            taskManage.set("subject", subject);
            taskManage.set("srcbillno", StringUtils.isEmpty(numberField) ? "" : bizData.getString(numberField));
            taskManage.set("srcid", bizData.getPkValue());
            // srcentryid and srcentrykey record which row of which entry produced the task, in
            // addition to the bill-level srcid.
            taskManage.set("srcentryid", entryData.getPkValue());
            taskManage.set("srcentrykey", entryKey);
            Object bizOrg = null;
            if (orgKeySplit.length == 2) {
                bizOrg = entryData.get(orgKeySplit[1]);
            } else {
                bizOrg = bizData.get(bizOrgKey);
            }
            taskManage.set("org", bizOrg);
            taskManage.set("tasktype", wbTaskServiceGroup);
            taskManage.set("taskstatus", "A");
            taskManage.set("srcobj", billType);
            taskManage.set("creator", UserServiceHelper.getCurrentUserId());
            // 业务组、业务员扩展插件
            getBizGroupAndUser(bizData, true, pluginProxy, entryData, taskManage);
            taskList.add(taskManage);
        }
    }

    /**
     * @desc 根据域编码获取插件proxy对象
     */
    private PluginProxy<IWorkBenchPlugin> getWorkBenchPluginPluginProxy(String domainNumber) {
        // Builds the extension proxy for the "MPSCMM_MSBD_WORKBENCH" extension point. Only the
        // inventory domain "IM" passes InvWorkBenchDefaultExpand as the default instance; every
        // other domain passes none.
        PluginProxy<IWorkBenchPlugin> pluginProxy = null;
        if ("IM".equals(domainNumber)) {
            //如果是库存域默认走公共扩展插件
            InvWorkBenchDefaultExpand invWorkBenchDefaultExpand = new InvWorkBenchDefaultExpand();
            pluginProxy = PluginProxy.create(invWorkBenchDefaultExpand, IWorkBenchPlugin.class, "MPSCMM_MSBD_WORKBENCH", null);
        } else {
            pluginProxy = PluginProxy.create(null, IWorkBenchPlugin.class, "MPSCMM_MSBD_WORKBENCH", null);
        }
        return pluginProxy;
    }

    /**
     * @desc 调用扩展点获取业务组、业务员
     */
    private void getBizGroupAndUser(DynamicObject bizData, boolean genTaskByEntry, PluginProxy<IWorkBenchPlugin> pluginProxy, DynamicObject entryData, DynamicObject taskManage) {
        // Calls the extension point and copies the first non-null result onto the task. Both
        // bizgroup and bizuser are set from that one result, even if one of them is null. Later
        // results are ignored.
        List<BizOperatorAndGroup> returnList = null;
        try {
            // 调用扩展点插件返回
            returnList = pluginProxy.callReplaceIfPresent(plugin -> plugin.getBizOperatorAndGroup(bizData, entryData,
                    genTaskByEntry));
        } catch (Exception e) {
            // Plugin failures are logged and swallowed, so a broken extension never stops task
            // creation.
            logger.error("WorkBenchTaskCreateServiceImpl.getBizGroupAndUser调用扩展点查询业务员和业务组失败：", e);
        }
        // 如果返回值，则取第一个非空结果赋值表单
        if (returnList == null || returnList.isEmpty()) {
            return;
        }
        for (BizOperatorAndGroup result : returnList) {
            if (result == null) {
                continue;
            }
            logger.info("调用扩展点插件返回的业务员：{}", result.getOperator() == null ? null : result.getOperator().getPkValue());
            logger.info("调用扩展点插件返回的业务组：{}", result.getGroup() == null ? null : result.getGroup().getPkValue());
            taskManage.set("bizgroup", result.getGroup());
            taskManage.set("bizuser", result.getOperator());
            break;
        }
    }

    /**
     * 加载工作中心任务流程服务设置
     *
     * @param billNumber 单据标识
     */
    private DynamicObject[] loadTaskServiceConfigs(String billNumber, String operationKey) {
        // Configs must match the bill number, be enabled ("1"), match the operation key and belong
        // to one fixed group id. Only the listed fields are loaded, so code reading other config
        // fields gets nothing from these objects.
        QFilter filter = new QFilter("billobj.number", QCP.equals, billNumber);
        filter.and("enable", QCP.equals, "1");
        filter.and("billoperation", QCP.equals, operationKey);
        filter.and("group", QCP.equals,1931298209213604864L);
        return BusinessDataServiceHelper.load("msbd_task_service_conf",
                "gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup,tasksubjectcfg",
                filter.toArray());
    }

    /**
     * 获取任务服务配置的过滤器
     */
    private QFilter getTaskServiceConfigFilter(DynamicObject configObject) {
        // Turns the config's saved filter JSON into a FilterCondition and builds a QFilter against
        // the metadata of the config's bill entity. A blank JSON gives null, meaning no
        // restriction.
        String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterJson)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(filterJson,
                    FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber),
                    filterCondition);
            // buildFilter must run before getQFilter, since the QFilter is produced by the build
            // step.
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }
        return qFilter;
    }

    /**
     * 查询任务服务配置过滤后的合法ID列表
     *
     * @param entityNumber 实体编码
     * @param billIds      单据id
     * @param filter       过滤条件
     * @return 过滤后合法ID列表
     */
    public List<Object> getMatchedBillIds(String entityNumber, List<Object> billIds, QFilter filter) {
        // With no filter, the same list instance is returned unchanged. Otherwise the query keeps
        // only ids that are both in billIds and satisfy the config filter, for example ids [1,2,3]
        // with two passing gives a list of those two ids as the query returns them.
        if (filter == null) {
            return billIds;
        }
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        qFilter.and(filter);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id", qFilter.toArray(), null);
        return collection.stream().map(item -> item.get("id")).collect(Collectors.toList());
    }

    /**
     * 查询任务服务配置过滤后的分录合法ID列表
     *
     * @param entityNumber 实体编码
     * @param entryKey     分录key
     * @param billIds      单据id
     * @param filter       过滤条件
     * @return 过滤后合法ID列表
     */
    public List<Object> getMatchedEntryIds(String entityNumber, String entryKey, List<Object> billIds, QFilter filter) {
        // Returns null, not an empty list, when there is no filter. Callers rely on that
        // difference: null lets every row through, and empty lets none through.
        if (filter == null) {
            return null;
        }
        QFilter qFilter = new QFilter("id", QCP.in, billIds);
        qFilter.and(filter);
        DynamicObjectCollection collection =
                QueryServiceHelper.query(entityNumber, entryKey + ".id", qFilter.toArray(), null);
        return collection.stream().map(item -> item.get(entryKey + ".id")).collect(Collectors.toList());
    }

    /**
     * 生成工作中心任务单主题
     *
     * @param bizData    单据数据包
     * @param properties 单据属性集合
     * @return 主题
     */
    private String genSubject(String splitSign, List<Map<String, String>> subjectCfgList, boolean genByEntry,
                              String entryKey, DynamicObject bizData, DynamicObject entryData,
                              DataEntityPropertyCollection properties) {
        // The separator goes before every item except the first, and only when it is non-empty. An
        // item with both "const" and "billfield" appends the constant, then the field value, with
        // no separator between them.
        StringBuilder appendDataString = new StringBuilder();
        for (int i = 0; i < subjectCfgList.size(); i++) {
            if (i != 0 && StringUtils.isNotEmpty(splitSign)) {
                appendDataString.append(splitSign);
            }
            Map<String, String> cfgMap = subjectCfgList.get(i);
            String constant = cfgMap.get("const");
            if (StringUtils.isNotEmpty(constant)) {
                appendDataString.append(constant);
            }
            String billField = cfgMap.get("billfield");
            if (StringUtils.isNotEmpty(billField)) {
                buildBillFieldValue(genByEntry, entryKey, bizData, entryData, appendDataString, properties, billField);
            }
        }
        String appendNumberString = appendDataString.toString();
        // A trailing separator left by an empty last value is trimmed once. For example, items
        // "PO", billno "" and split "-" give "PO-", which becomes "PO". An empty split removes
        // nothing.
        if (appendNumberString.length() > 0 && splitSign != null && appendNumberString.endsWith(splitSign)) {
            appendNumberString = appendNumberString.substring(0, appendNumberString.length() - splitSign.length());
        }
        // The subject is cut to its first 255 characters.
        return appendNumberString.length() > 255 ? appendNumberString.substring(0,255): appendNumberString;
    }

    /**
     * 构建单据字段值
     *
     * @param genByEntry       是否按分录生成
     * @param entryKey         分录key
     * @param bizData          单据数据包
     * @param entryData        单据分录数据包
     * @param appendDataString 追加数据
     * @param properties       属性集合
     * @param billField        单据字段
     */
    private void buildBillFieldValue(boolean genByEntry, String entryKey, DynamicObject bizData,
                                     DynamicObject entryData, StringBuilder appendDataString,
                                     DataEntityPropertyCollection properties, String billField) {
        // A field with no dot is read from the bill header. A dotted field whose prefix is the
        // current entry key, while generating per entry, is read from the current row with the
        // prefix removed. For example, "billentry.qty" reads "qty" from the row.
        String[] billFieldSplit = billField.split("\\.");
        if (billFieldSplit.length < 2) {
            appendDataString.append(getFriendlyValue(bizData, billField));
            return;
        }
        String preKey = billFieldSplit[0];
        if (genByEntry && preKey.equals(entryKey)) {
            appendDataString.append(getFriendlyValue(entryData, billField.replace(preKey + '.', "")));
            return;
        }

        IDataEntityProperty iDataEntityProperty = properties.get(preKey);
        // A prefix naming a different entry reads from that entry's first row only and appends
        // nothing when the entry is empty. Any other dotted path, such as a base-data reference,
        // is read from the bill as a whole path.
        if (iDataEntityProperty instanceof EntryProp) {
            DynamicObjectCollection dynamicObjectCollection = bizData.getDynamicObjectCollection(preKey);
            if (!dynamicObjectCollection.isEmpty()) {
                DynamicObject dynamicObject = dynamicObjectCollection.get(0);
                appendDataString.append(getFriendlyValue(dynamicObject, billField.replace(preKey + '.', "")));
            }
        } else {
            appendDataString.append(getFriendlyValue(bizData, billField));
        }
    }

    /**
     * 获取实体属性val值
     */
    private Object getFriendlyValue(DynamicObject data, String key) {
        // A null value becomes an empty string. The checks below apply only when key names a
        // property of data's own type; otherwise the raw value is returned.
        Object val = data.get(key);
        if (val == null) {
            return "";
        }
        DataEntityPropertyCollection properties = data.getDataEntityType().getProperties();
        IDataEntityProperty iDataEntityProperty = properties.get(key);
        if (iDataEntityProperty instanceof QtyProp) {
            // Zero quantities are shown as empty, so "0" never appears in a subject. The cast
            // assumes quantity values are BigDecimal.
            if (((BigDecimal) val).compareTo(BigDecimal.ZERO) == 0) {
                return "";
            }
        } else if (iDataEntityProperty instanceof ComboProp) {
            // Combo values are replaced by whatever ComboProp.getItemByName returns for the stored
            // value's string form.
            return ((ComboProp) iDataEntityProperty).getItemByName(val.toString());
        } else if (iDataEntityProperty instanceof MuliLangTextProp) {
            ILocaleString localeString = data.getLocaleString(key);
            // A multilingual text with no value for the current locale gives an empty string.
            // Otherwise the raw value is returned and appended through its string form.
            if (localeString == null || localeString.getLocaleValue() == null) {
                return "";
            }
        }
        return val;
    }


}
