/*
 * Holds the string keys that the workbench template code shares: the resource project name,
 * callback ids, page-cache keys, the new-card form id, button and control keys, float-menu item
 * keys and confirm-dialog callback ids. Each key is public static final and initialized with a
 * literal, so it is a compile-time constant. Code that uses it copies the value in at compile
 * time, and that code must be recompiled whenever a value changes.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class WorkBenchTplCostant {

    /**
     * 布局
     */
    public final static String LAYOUT = "layout";
    /**
     * UnitEnum keeps its own copy of this same project name for its localized labels, so the two
     * values must be kept the same.
     */
    public final static String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";

    /**
     * Ids that tell apart the callbacks from the child forms opened for adding a card and for
     * choosing a scheme.
     */
    public final static String CALLBACK_SHOWNEWCARDTYPEFORM = "CallBack_showAddCardForm";
    public final static String CALLBACK_GETSCHEME = "CallBack_getScheme";
    /**
     * Page-cache keys: each names one cached item, such as card configuration, refresh parameters,
     * the card-to-page id map, temporarily deleted cards and the grid layout.
     */
    public final static String CACHE_CARDCONFIG = "cache_cardConfig";
    public final static String CACHE_ALLCARDCONFIG = "cache_allCardConfig";
    public final static String CACHE_REFRESH_PARAM = "refresh_param";
    public final static String CACHE_CARDID_PAGEID_MAP = "cache_CardId_PageId_Map";
    public final static String CACHE_TEMPDEL = "cache_TempDel";
    public final static String CACHE_GRID_LAYOUT = "cache_grid_layout";

    /**
     * Form id of the dialog used to add a new card type.
     */
    public final static String FORM_NEWCARDTYPE = "msbd_card_addnew";

    /**
     * Keys of the layout-editing buttons: add card, finish editing, cancel editing and delete
     * card.
     */
    public final static String BTN_ADDCARD = "addCard";
    public final static String BTN_EDITEND = "editEnd";
    public final static String BTN_EDITCANCEL = "editCancel";
    public final static String BTN_DELETECARD = "deleteCard";

    /**
     * Key of the grid container that holds the cards.
     */
    public final static String CTRL_GRIDCONTAINER = "gridcontainerap";

    /**
     * Keys of the floating menu and its items: design mode, reset, save as, switch, refresh and
     * set default.
     */
    public final static String FLOATMENU_DESIGNMODE = "adjustlayout";
    public final static String FLOATMENU_RESET = "reset";
    public final static String FLOATMENU_SAVE_AS = "saveas";
    public final static String FLOATMENU_SWITCH = "switch";
    public final static String FLOATMENU_PANEL = "floatmenu";
    public final static String FLOATMENU_REFRESH = "refresh";
    public final static String FLOATMENU_SETDEFAULT = "setdefault";


    /**
     * Callback ids of the confirm dialogs; each must be unique so that one confirmation handler
     * can tell which question was answered.
     */
    public final static String CONFIRMCALLBACKID_RESET = "confirm_reset";
    public final static String CONFIRMCALLBACKID_SET_DEFAULT = "confirm_setDefault";
    public final static String CONFIRMCALLBACKID_MODIFY_OR_NEWCUSTOM = "confirm_modifyOrNewCustom";
    public final static String CONFIRMCALLBACKID_MODIFY_CUSTOM = "confirmcallbackid_modify_custom";
    public final static String CONFIRMCALLBACKID_MODIFY_SYS = "confirmcallbackid_modify_sys";
    public final static String CONFIRMCALLBACKID_DELETE_USER = "confirmcallbackid_delete_user";
    public final static String CONFIRMCALLBACKID_DISABLE_ALLSYS = "confirmcallbackid_disable_allsys";
    public final static String CONFIRMCALLBACKID_DISABLE_ALLCUSTOM = "confirmcallbackid_disable_allcustom";
    /**
     * Page-cache keys for whether the page is a main page and whether it is a custom workbench.
     */
    public final static String PGCACHE_ISMAINPAGE = "IS_MainPage_Type";
    /**
     * 是自定义工作台
     */
    public final static String PGCACHE_ISCUSTOM_MAINPAGE = "pgCache_IsCustomMainPage";


    public final static String GLAXY_MODE = "2";

    /**
     * 删除的用户方案ID
     */
    public final static String DELETE_USER_SCHEME_ID="delete_userSchemeId";
    /**
     * Keys for the favourite menu and the app id.
     */
    public final static String FAVORITE_MENU = "favoritemenu";
    public final static String APPID = "appid";

}
