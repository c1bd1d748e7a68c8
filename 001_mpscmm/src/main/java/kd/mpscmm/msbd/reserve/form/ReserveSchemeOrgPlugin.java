/*
 * Edits which organizations belong to a reserve scheme, whose id arrives as the custom parameter
 * reserveschemeid. On new data it loads the scheme's stored organization entries into the
 * orgentity grid and copies their ids into the multi-select orgf7 field. Changing orgf7 rebuilds
 * the grid, and the toolbar's add and delete buttons either open orgf7 or resync it from the grid,
 * so the two fields hold the same org list. Clicking btnsave runs in one transaction: it deletes
 * the scheme's stored organization rows, writes the grid rows back, reruns the scheme's save
 * operation and then closes the form.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReserveSchemeOrgPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(ReserveSchemeOrgPlugin.class);
    public static final String RESERVE_SCHEME_ID = "reserveschemeid";

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations neither click nor itemClick is called for btnsave or the
        // toolbar buttons.
        this.addClickListeners(new String[]{"btnsave"});
        this.addItemClickListeners(new String[]{"toolbar"});
    }

    public void itemClick(ItemClickEvent evt) {
        // Lowercasing the key lets the case labels match however the item key is cased.
        String itemKey = evt.getItemKey().toLowerCase();
        switch(itemKey) {
            case "btnaddline":
                this.openOrgF7();
                break;
            case "btndeleteline":
                // After rows are deleted from the grid, orgf7 is reset from the rows that remain
                // so it no longer lists the removed organizations.
                this.refreshOrgf7();
                break;
        }

    }

    private void refreshOrgf7() {
        DynamicObjectCollection curOrgList = this.getModel().getEntryEntity("orgentity");
        Set<String> ids = new HashSet<>();

        // Reads each row's orgid pk value; going through a string set removes duplicate
        // organizations before they are turned back into Long ids.
        for (DynamicObject obj : curOrgList) {
            ids.add(String.valueOf(obj.getDynamicObject("orgid").getPkValue()));
        }

        // For example, a pk of 1001 becomes "1001" and then 1001L. Because the set is unordered,
        // orgf7 need not list ids in grid order.
        Set<Long> orgs = ids.stream().map(Long::valueOf).collect(Collectors.toSet());
        this.getModel().setValue("orgf7", orgs.toArray());
    }

    private void openOrgF7() {
        MulBasedataEdit base = (MulBasedataEdit)this.getControl("orgf7");
        // The picker is limited to the organization function taken from the current bizobjectid
        // before click opens it.
        base.setOrgFuncId(this.getOrgFuncId(this.getModel().getValue("bizobjectid")));
        base.click();
    }

    /**
     * Resolves the entity named by bizObject, then its main organization property, and returns
     * that property's org function. At each step a blank name, missing entity, missing property or
     * blank function falls back to "15".
     */
    private String getOrgFuncId(Object bizObject) {
        if (StringUtils.isBlank(bizObject)) {
            return "15";
        } else {
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(bizObject.toString());
            if (dataEntityType == null) {
                return "15";
            } else {
                String mainOrg = dataEntityType.getMainOrg();
                if (StringUtils.isBlank(mainOrg)) {
                    return "15";
                } else {
                    // The cast requires the entity's main-org property to be a MainOrgProp.
                    MainOrgProp org = (MainOrgProp)dataEntityType.getProperty(mainOrg);
                    if (org == null) {
                        return "15";
                    } else {
                        String orgfuncid = org.getOrgFunc();
                        return StringUtils.isBlank(orgfuncid) ? "15" : orgfuncid;
                    }
                }
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        String itemkey = c.getKey().toLowerCase();
        switch(itemkey) {
            case "btnsave":
                Object reserveSchemeId = this.getView().getFormShowParameter().getCustomParam("reserveschemeid");
                // Delete and insert share one transaction; if either throws, markRollback discards
                // the whole unit and the error is rethrown, so the stored rows are not left
                // deleted without replacements.
                try (TXHandle saveTx = TX.beginRequired()) {
                    try {
                        this.deleteEntry(reserveSchemeId);
                        this.saveData();
                    } catch (Throwable ex) {
                        saveTx.markRollback();
                        throw ex;
                    }
                }
                // Reached only when both steps finish without an exception; on failure the form
                // stays open.
                this.getView().close();
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The grid is emptied first so that the rows created below start at index 0 and match the
        // loop index i used in setValue.
        this.clearAllEntryRow();
        IDataModel model = this.getModel();
        Object schemeId = this.getView().getFormShowParameter().getCustomParam("reserveschemeid");
        QFilter schemeFilter = new QFilter("id", "=", schemeId);
        QFilter[] filters = new QFilter[]{schemeFilter};
        // Returns one row per organization entry of the scheme, with the org's number and name
        // joined in.
        DynamicObjectCollection csmCodeRuleOrgs = QueryServiceHelper.query("msmod_reserve_scheme", "id,orgentry.orgid orgid,orgentry.isincludesuborg isincludesuborg,orgentry.orgid.number number,orgentry.orgid.name name", filters);
        Set<String> orgSet = new HashSet<>();
        if (csmCodeRuleOrgs != null && csmCodeRuleOrgs.size() > 0) {
            for(int i = 0; i < csmCodeRuleOrgs.size(); ++i) {
                DynamicObject orgObj = (DynamicObject)csmCodeRuleOrgs.get(i);
                String orgid = orgObj.getString("orgid");
                // A blank number ends the loop rather than skipping a row. Entries numbered A,
                // blank, C therefore yield only A's row, and the created rows stay in step with i.
                if (StringUtils.isBlank(orgObj.get("number"))) {
                    break;
                }

                model.createNewEntryRow("orgentity");
                model.setValue("orgid", orgObj.get("orgid"), i);
                model.setValue("isincludesuborg", orgObj.get("isincludesuborg"), i);
                orgSet.add(orgid);
            }
        }

        // orgf7 receives the same ids as the grid so the two fields agree when the form opens.
        Set<Long> orgs = orgSet.stream().map(Long::valueOf).collect(Collectors.toSet());
        this.getModel().setValue("orgf7", orgs.toArray());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        if ("orgf7".equals(proName)) {
            this.refreshOrgEntity(e);
        }

    }

    /**
     * Rebuilds the grid from the new orgf7 selection while keeping each organization's
     * isincludesuborg value across the rebuild.
     */
    private void refreshOrgEntity(PropertyChangedArgs e) {
        DynamicObjectCollection curOrgList = this.getModel().getEntryEntity("orgentity");
        Map<Long, Object> subOrgMap = new HashMap<>();

        // The flags are recorded by org id before clearAllEntryRow wipes the rows they live on.
        for (DynamicObject curOrgObj : curOrgList) {
            DynamicObject org = curOrgObj.getDynamicObject("orgid");
            if (org != null) {
                subOrgMap.put(org.getLong("id"), curOrgObj.get("isincludesuborg"));
            }
        }

        this.clearAllEntryRow();
        // The first change's new value is the complete new selection; each element wraps the
        // chosen organization under fbasedataId.
        DynamicObjectCollection orgCol = (DynamicObjectCollection)e.getChangeSet()[0].getNewValue();
        // An empty selection leaves the grid empty.
        if (orgCol.size() != 0) {
            this.getModel().batchCreateNewEntryRow("orgentity", orgCol.size());
            int count = orgCol.size();

            for(int i = 0; i < count; ++i) {
                DynamicObject orgObj = (DynamicObject)orgCol.get(i);
                DynamicObject org = orgObj.getDynamicObject("fbasedataId");
                if (org != null) {
                    this.getModel().setValue("orgid", org, i);
                    // Example: rows A (true) and B (false) with a new selection of B and C give B
                    // with false restored and C with its default, since C has no entry in the map.
                    Object isIncludeSubOrg = subOrgMap.get(org.getLong("id"));
                    if (isIncludeSubOrg != null) {
                        this.getModel().setValue("isincludesuborg", isIncludeSubOrg, i);
                    }
                }
            }

        }
    }

    /**
     * Builds one msmod_scheme_orgentity object per grid row and saves them directly, then loads
     * the scheme header and runs its save operation.
     */
    private void saveData() {
        IDataModel model = this.getModel();
        Object codeRuleId = this.getView().getFormShowParameter().getCustomParam("reserveschemeid");
        DynamicObject scheme = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_scheme");
        scheme.set("id", codeRuleId);
        DynamicObjectCollection list = model.getEntryEntity("orgentity");
        DynamicObject[] orgArr = new DynamicObject[list.size()];

        for(int i = 0; i < list.size(); ++i) {
            DynamicObject coderuleOrg = BusinessDataServiceHelper.newDynamicObject("msmod_scheme_orgentity");
            // Setting id to the header object ties each entry to the scheme, and seq i keeps the
            // rows in grid order.
            coderuleOrg.set("id", scheme);
            coderuleOrg.set("orgid", model.getValue("orgid", i));
            coderuleOrg.set("isincludesuborg", model.getValue("isincludesuborg", i));
            coderuleOrg.set("seq", i);
            orgArr[i] = coderuleOrg;
        }

        SaveServiceHelper.save(orgArr);
        DynamicObject[] schemes = BusinessDataServiceHelper.load(new Object[]{codeRuleId}, MetadataServiceHelper.getDataEntityType("msmod_reserve_scheme"));
        OperationServiceHelper.executeOperate("save", "msmod_reserve_scheme", schemes, OperateOption.create());
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "ReserveSchemeOrgPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
    }

    /**
     * Removes every stored organization row of the scheme from t_msmod_schorg on the scm route,
     * using its own beginRequired handle. A database exception is logged and marks that handle for
     * rollback instead of propagating, so the caller still goes on to saveData.
     */
    private void deleteEntry(Object id) {
        TXHandle txHandle = TX.beginRequired();
        Throwable primaryError = null;

        try {
            try {
                SqlParameter[] params = new SqlParameter[]{new SqlParameter(":Fid", 1, id)};
                String SQL = "delete from t_msmod_schorg where Fid = ?;";
                DB.execute(new DBRoute("scm"), SQL, params);
            } catch (Exception ex) {
                logger.error(ex);
                txHandle.markRollback();
            }

        } catch (Throwable ex) {
            primaryError = ex;
            throw ex;
        } finally {
            if (txHandle != null) {
                if (primaryError != null) {
                    try {
                        txHandle.close();
                    } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                    }
                } else {
                    txHandle.close();
                }
            }

        }
    }

    /**
     * Deletes all rows of orgentity; both afterCreateNewData and refreshOrgEntity depend on the
     * grid starting empty.
     */
    private void clearAllEntryRow() {
        IDataModel model = this.getModel();
        model.deleteEntryData("orgentity");
    }
}
