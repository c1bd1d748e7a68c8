/*
 * Edits a workbench scheme together with five relation lists (user groups, orgs, users, roles,
 * user types), each shown in its own entry grid but stored in a separate relation entity keyed by
 * the scheme id. After a load and after a save, refreshTabData rebuilds every grid from the
 * relation entities. On save, beforeDoOperation gives a new scheme an id, then deletes and
 * rewrites all relation rows in one transaction before the platform saves the bill. F7 pickers on
 * the five fields hide values already chosen, and the user picker is also limited to users the
 * current user may see.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.constant.scheme.GroupSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.OrgSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.RoleSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.SchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.UserSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.UserTypeSchemeRel;
import kd.mpscmm.msbd.workbench.util.CardUtils;

public class WorkBenchSchemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
  private static final String ENTRY_GROUP = "usergroup";
  private static final String ENTRY_ORG = "orgentiry";
  private static final String ENTRYFIELD_GROUPID = "groupid";
  private static final String ENTRYFIELD_ORGID = "orgid";
  private static final String OP_SAVE = "save";
  private static final String TBLITEM_NEWROW = "newrow";
  private static final String CLSCALLBACK_USERGROUP = "closeCallBack_userGroup";
  /**
   * Fallback comma-separated list of admin user ids, used when the tenant property
   * scheme_admin_user is empty; a current user whose id matches one entry gets no department
   * filter in the user picker.
   */
  private static final String SCHEME_ADMIN_USER = "1,2,3,10";
  private static final Log logger = LogFactory.getLog(WorkBenchSchemeEditPlugin.class);
  public static final String USERID = "userid";
  public static final String IN = "in";
  public static final String OUT = "out";
  public static final String ROLEID = "roleid";
  public static final String USERTYPEID = "usertypeid";
  /**
   * Holds "in" until setUserFilter runs; setUserFilter sets it to OUT for external users and IN
   * for internal non-admins, and setUserParams reads it.
   */
  private String userType = "in";

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    BasedataEdit bde = (BasedataEdit)this.getControl(ENTRYFIELD_GROUPID);
    bde.addBeforeF7SelectListener(this);
    BasedataEdit bdeOrg = (BasedataEdit)this.getControl(ENTRYFIELD_ORGID);
    bdeOrg.addBeforeF7SelectListener(this);
    BasedataEdit userid = (BasedataEdit)this.getControl(USERID);
    userid.addBeforeF7SelectListener(this);
    BasedataEdit role = (BasedataEdit)this.getControl(ROLEID);
    role.addBeforeF7SelectListener(this);
    BasedataEdit userType = (BasedataEdit)this.getControl(USERTYPEID);
    userType.addBeforeF7SelectListener(this);
  }

  /**
   * Builds a filter on the business-partner user table: each type in the comma list matches a
   * usertype that equals it or holds it as the first, last or middle element. For type "2", that
   * is "2", "2,5", "5,2" and "5,2,7". The partner condition is then added with and, or used alone
   * when userType is null, and the matching user ids are returned.
   */
  private List<Long> getUserIdByPartner(List<Long> partnerByUserId, String userType) {

    QFilter qFilter = null;
    if (userType != null){
      String[] types = userType.split(",");
      for (String type : types) {
        if (qFilter == null){
          qFilter = new QFilter("usertype", "=", type);
          qFilter.or("usertype", "like", type+",%").or("usertype", "like", "%,"+type)
              .or("usertype", "like", "%,"+type+",%");
        } else {
          qFilter.or("usertype", "=", type).or("usertype", "like", type+",%").or("usertype", "like", "%,"+type)
              .or("usertype", "like", "%,"+type+",%");
        }
      }
    }
    if (qFilter == null){
      qFilter = new QFilter("bizpartner", "in", partnerByUserId);
    } else {
      qFilter.and("bizpartner", "in", partnerByUserId);
    }
    DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser",
        "user", new QFilter[] { qFilter});
    List<Long> user = query.stream().map(v->(v.getLong("user"))).collect(Collectors.toList());
    return user;
  }

  private void setUserFilter(List<QFilter> qFilterList) {

    String currUserId = RequestContext.get().getUserId();
    QFilter qFilter = null;
    //外部用户
    if ("200".equals(String.valueOf(this.getType()))) {
      this.userType = OUT;
      // External users see only users of their own business partners whose usertype shares a type
      // with the current user's first partner-user row; the early return skips the admin check
      // below.
      List<Long> partnerByUserId = UserServiceHelper.getBizPartnerByUserId(Long.parseLong(currUserId));
      DynamicObjectCollection query = QueryServiceHelper.query("bos_bizpartneruser",
          "usertype", new QFilter[] { new QFilter("user", "=", Long.parseLong(currUserId)) });
      String userType = null;
      if (query != null && !query.isEmpty()) {
        userType = ((DynamicObject) query.get(0)).getString("usertype");
      }
      List<Long> users = getUserIdByPartner(partnerByUserId, userType);
      qFilter = new QFilter("id", "in", users);
      qFilterList.add(qFilter);
      return;
    }

    //内部用户
    String adminUser = SystemPropertyUtils.getProptyByTenant("scheme_admin_user",
        RequestContext.get().getTenantId());
    if (StringUtils.isEmpty(adminUser)) {
      adminUser = SCHEME_ADMIN_USER;
    }
    // 判断是否为管理员
    boolean adminFlag = false;
    // Admin status needs an exact string match of the current user id against one list entry.
    for (String s : adminUser.split(",")) {
      if (s.equals(currUserId)) {
        adminFlag = true;
        break;
      }
    }
    // Non-admin internal users may only pick users from their own departments, from the
    // subordinates the org service returns for them, or users with no department; admins get no
    // filter added here.
    if (StringUtils.isNotEmpty(currUserId) && !adminFlag) {
      userType = IN;
      DynamicObjectCollection query = QueryServiceHelper.query("bos_user",
          "id,name,entryentity.dpt", new QFilter[] { new QFilter("id", "=", Long.parseLong(currUserId)) }, null);
      List<Long> orgIds =query.stream().map(v -> v.getLong("entryentity.dpt")).collect(Collectors.toList());
      List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs("01", orgIds, true);
      orgIds.addAll(subOrgIds);
      if (orgIds.size() > 0) {
        if (qFilter == null) {
          qFilter = new QFilter("entryentity.dpt", "in", orgIds);
        } else {
          qFilter.or(new QFilter("entryentity.dpt", "in", orgIds));
        }
        qFilter.or(new QFilter("entryentity.dpt", "is null", null));
        qFilterList.add(qFilter);
      }
    }
  }

  /**
   * Asks the user service for the base type of the current user; returns null when the map is
   * empty or has no entry for that id.
   */
  private Integer getType(){
    Long userId = RequestContext.get().getCurrUserId();
    List<Long> userIds = new ArrayList<>();
    userIds.add(userId);
    //根据用户id查询用户类型
    Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
    if (types != null && types.size() >0){
      Integer type = types.get(userId);
      return type;
    }
    return null;
  }
  @Override
  public void afterLoadData(EventObject e) {
    super.afterLoadData(e);
    this.refreshTabData();
  }

  private void refreshTabData() {
    this.refreshTabData(new GroupSchemeRel());
    this.refreshTabData(new OrgSchemeRel());
    this.refreshTabData(new UserSchemeRel());
    this.refreshTabData(new RoleSchemeRel());
    this.refreshTabData(new UserTypeSchemeRel());
  }

  /**
   * Clears the grid, then queries the relation rows whose scheme equals this bill's id and creates
   * one grid row per result. Row creation happens between beginInit and endInit, so it counts as
   * initialisation. After the rows are filled, setDataChanged(false) keeps the reload from marking
   * the bill as edited.
   */
  private void refreshTabData(SchemeRel schemeRel) {
    this.getModel().deleteEntryData(schemeRel.getEntry());
    Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
    DynamicObjectCollection schemeGroupRelCol = QueryServiceHelper.query(schemeRel.getEntityName(),
        schemeRel.getFieldName(), QFilter.of("scheme = ?", new Object[] { pkId }).toArray());
    if (CollectionUtils.isEmpty(schemeGroupRelCol)) {
      return ;
    }
    int size = schemeGroupRelCol.size();
    this.getModel().beginInit();
    // The returned array gives the grid index of each new row; it is matched to the query results
    // by position i.
    int[] newIndexArr = this.getModel().batchCreateNewEntryRow(schemeRel.getEntry(), size);
    this.getModel().endInit();

    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(schemeRel.getEntry());
    for (int i = 0; i < size; i++) {
      DynamicObject relationObj = (DynamicObject)schemeGroupRelCol.get(i);
      DynamicObject rowObj = (DynamicObject)entryEntity.get(newIndexArr[i]);
      if (relationObj != null) {
        // Only the raw id is written into the basedata field's "_id" property; loadRefence below
        // loads the referenced objects so the grid can show them.
        rowObj.set(schemeRel.getField() + "_id", relationObj.get(schemeRel.getFieldName()));
      }
    }
    BusinessDataReader.loadRefence(entryEntity.toArray(new DynamicObject[size]), entryEntity.getDynamicObjectType());
    this.getView().updateView(schemeRel.getEntry());
    this.getModel().setDataChanged(false);
  }


  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
    super.beforeDoOperation(evt);
    Object source = evt.getSource();
    if (!(source instanceof FormOperate))
      return;
    FormOperate op = (FormOperate)source;
    if (op.getOperateKey().equals(OP_SAVE)) {
      Long pkId = (Long)this.getModel().getDataEntity().getPkValue();
      if (pkId == null || pkId == 0L) { // 新方案先分配主键，关系行才能指向它
        // The id comes from the ORM generator for the scheme entity and is written into the data
        // entity, so the bill save that follows keeps the same id the relation rows reference.
        pkId = ORM.create().genLongId("msbd_wrokbench_scheme");
        this.getModel().getDataEntity().set("id", pkId);
      }
      // TX.required wraps all five rewrites and the cache removal. On any exception it marks
      // rollback, and setCancel stops the bill save, so the scheme and its relations are kept
      // together. The user gets an error notice and the exception is logged.
      try (TXHandle txHandle = TX.required()) {
        try {
          GroupSchemeRel groupSchemeRel = new GroupSchemeRel();
          OrgSchemeRel orgSchemeRel = new OrgSchemeRel();
          UserSchemeRel userSchemeRel = new UserSchemeRel();
          RoleSchemeRel roleSchemeRel = new RoleSchemeRel();
          UserTypeSchemeRel userTypeSchemeRel = new UserTypeSchemeRel();
          saveScheme(pkId, groupSchemeRel);
          saveScheme(pkId, orgSchemeRel);
          saveScheme(pkId, userSchemeRel);
          saveScheme(pkId, roleSchemeRel);
          saveScheme(pkId, userTypeSchemeRel);
          removeShareSchemeIdsCache();
        } catch (Exception ex) {
          txHandle.markRollback();
          evt.setCancel(true);
          this.getView().showErrorNotification(
              ResManager.loadKDString("保存失败", "WorkBenchSchemeEditPlugin_0", "mpscmm-msbd-workbench")
          );
          logger.error("保存失败", ex);
        }
      }
    }
  }

  /**
   * Only schemetype "2" clears the share cache. appId stays null when bizapp is empty and is
   * passed on as is.
   */
  private void removeShareSchemeIdsCache() {
    //仅共享方案需要清除缓存
    boolean isShareScheme = "2".equals(this.getModel().getDataEntity().getString("schemetype"));
    if (!isShareScheme){
      return ;
    }
    String appId = null;
    DynamicObject appDy = this.getModel().getDataEntity().getDynamicObject("bizapp");
    if (appDy != null){
      appId = appDy.getString("id");
    }
    CardUtils.removeShareIdsCache(appId);
  }

  @Override
  public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
    super.afterDoOperation(afterDoOperationEventArgs);
    String operateKey = afterDoOperationEventArgs.getOperateKey();
    if (OP_SAVE.equals(operateKey)) {
      refreshTabData();
    }
  }

  /**
   * Replaces all relation rows of the scheme: it deletes every stored row for pkId, then adds one
   * new row for each grid row whose field is set. For example, three grid rows with one empty give
   * two saved rows. With zero grid rows, only the delete runs, which leaves the scheme with no
   * relations of that kind.
   */
  private void saveScheme(Long pkId, SchemeRel schemeRel) {
    int entryRowCount = this.getModel().getEntryRowCount(schemeRel.getEntry());
    DeleteServiceHelper.delete(schemeRel.getEntityName(),
        QFilter.of("scheme = ?", new Object[] { pkId }).toArray());
    List<DynamicObject> newObjs = new ArrayList<>();
    for (int i = 0; i < entryRowCount; i++) {
      DynamicObject group = (DynamicObject) this.getModel().getValue(schemeRel.getField(), i);
      if (group == null) {
        continue;
      }
      DynamicObject newObj = BusinessDataServiceHelper.newDynamicObject(schemeRel.getEntityName());
      newObj.set("scheme", pkId);
      newObj.set(schemeRel.getFieldName(), group.get("id"));
      newObjs.add(newObj);
    }
    if (entryRowCount > 0) {
      SaveServiceHelper.save(newObjs.toArray(new DynamicObject[0]));
    }
  }


  @Override
  public void beforeF7Select(BeforeF7SelectEvent e) {
    FormShowParameter fsp = e.getFormShowParameter();
    if (fsp instanceof ListShowParameter) {
      ListShowParameter lsp = (ListShowParameter)fsp;
      if (ENTRYFIELD_GROUPID.equals(fsp.getCloseCallBack().getControlKey())) {
        setSchemeFilter(new GroupSchemeRel(), lsp);
      }
      if (ENTRYFIELD_ORGID.equals(fsp.getCloseCallBack().getControlKey())) {
        setSchemeFilter(new OrgSchemeRel(), lsp);
      }
      if (USERID.equals(fsp.getCloseCallBack().getControlKey())) {
        // setUserParams runs before setSchemeFilter, so it reads the userType left by an earlier
        // setUserFilter call, or "in" on the first open.
        setUserParams(lsp);
        setSchemeFilter(new UserSchemeRel(), lsp);
      }
      if (ROLEID.equals(fsp.getCloseCallBack().getControlKey())) {
        setSchemeFilter(new RoleSchemeRel(), lsp);
      }
      if (USERTYPEID.equals(fsp.getCloseCallBack().getControlKey())) {
        setSchemeFilter(new UserTypeSchemeRel(), lsp);
      }
    }
  }
  /**
   * Sets F7 style 3 with a custom parameter that depends on userType; with any other userType
   * value the parameters stay untouched.
   */
  private void setUserParams(ListShowParameter lsp) {
    if (IN.equals(userType)) {
      lsp.setF7Style(3);
      lsp.setCustomParam("externalUserType", "all");
    } else if (OUT.equals(userType)) {
      lsp.setF7Style(3);
      lsp.setCustomParam("isOnlyShowExternalUser", true);
    }
  }

  /**
   * Excludes ids already present in the grid, so the same value can't be picked twice. For the
   * user picker, setUserFilter may add a scope filter to the same list.
   */
  private void setSchemeFilter(SchemeRel schemeRel, ListShowParameter lsp) {
    List<QFilter> qList = new ArrayList<>();
    List<Object> allIds = getAllSelectedId(schemeRel);
    qList.add(new QFilter("id", "not in", allIds));
    if (schemeRel instanceof UserSchemeRel){
      setUserFilter(qList);
    }
    lsp.setListFilterParameter(new ListFilterParameter(qList, ""));
  }

  /**
   * Collects the primary key of each grid row's selected object and skips rows with no value.
   */
  private List<Object> getAllSelectedId(SchemeRel schemeRel) {
    List<Object> result = new ArrayList<>();
    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(schemeRel.getEntry());
    if (CollectionUtils.isEmpty(entryEntity)) {
      return result;
    }
    for (DynamicObject rowObj : entryEntity) {
      DynamicObject groupId = rowObj.getDynamicObject(schemeRel.getField());
      if (groupId == null) {
        continue;
      }
      result.add(groupId.getPkValue());
    }
    return result;
  }
}
