package kd.mpscmm.msbd.reserve.business.check;

/**
 * 类NegativeFlag.java的实现描述：非负校验用到的标示类，同一orgId使用同一个标示类实例
 */

class NegativeFlag {

    /**
     * 组织ID
     */
    private long    orgId;

    /**
     * 基本单位数量非负标示，true表示需要参与负数判断
     */
    private boolean checkBaseQty;

    /**
     * 库存单位数量非负标示，true表示需要参与负数判断
     */
    private boolean checkQty;

    /**
     * 辅单位数量非负标示，true表示需要参与负数判断
     */
    private boolean checkTndQty;

    /**
     * @return the orgId
     */
    public long getOrgId() {
        return orgId;
    }

    /**
     * @param orgId
     *            the orgId to set
     */
    public void setOrgId( long orgId ) {
        this.orgId = orgId;
    }

    /**
     * Equality uses orgId only, so two flags for the same org are equal whatever their check
     * settings. The getClass test keeps subclasses unequal.
     */
    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        NegativeFlag other = (NegativeFlag) obj;
        if ( orgId != other.orgId )
            return false;
        return true;
    }

    /**
     * 基本单位数量非负标示，true表示需要参与负数判断
     * 
     * @return the checkBaseQty
     */
    public boolean isCheckBaseQty() {
        // All three check flags start false, so a fresh flag treats every quantity as not negative
        // until a setter enables it.
        return checkBaseQty;
    }

    /**
     * 基本单位数量非负标示，true表示需要参与负数判断
     * 
     * @param checkBaseQty
     *            the checkBaseQty to set
     */
    public void setCheckBaseQty( boolean checkBaseQty ) {
        this.checkBaseQty = checkBaseQty;
    }

    /**
     * 库存单位数量非负标示，true表示需要参与负数判断
     * 
     * @return the checkQty
     */
    public boolean isCheckQty() {
        return checkQty;
    }

    /**
     * 库存单位数量非负标示，true表示需要参与负数判断
     * 
     * @param checkQty
     *            the checkQty to set
     */
    public void setCheckQty( boolean checkQty ) {
        this.checkQty = checkQty;
    }

    /**
     * 辅单位数量非负标示，true表示需要参与负数判断
     * 
     * @return the checkTndQty
     */
    public boolean isCheckTndQty() {
        return checkTndQty;
    }

    /**
     * 辅单位数量非负标示，true表示需要参与负数判断
     * 
     * @param checkTndQty
     *            the checkTndQty to set
     */
    public void setCheckTndQty( boolean checkTndQty ) {
        this.checkTndQty = checkTndQty;
    }

    @Override
    public String toString() {
        return "NegativeFlag [orgId=" + orgId + ", checkBaseQty=" + checkBaseQty + ", checkQty=" + checkQty
                + ", checkTndQty=" + checkTndQty + "]";
    }

}
