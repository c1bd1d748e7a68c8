/*
 * Lists the bill-versus-supply difference options with their stored codes.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public enum ReserveSpuDiff {
	/**
	 * A：只提示不预占<br>
	 * B：按已预占预占<br>
	 * C：提示并按已预占预占<br>
	 * D：提示，操作失败不预占
	 */
	SHOWMSG_NORESERVE("A"),
	NOMSG_RESERVE("B"),
    SHOWMSG_RESERVE("C"),
    ERRORMSG_OP("D");

    private String value;

	ReserveSpuDiff(String value) {
		this.value = value;
	}

	/**
	 * Returns the stored code. valueOf("B") would throw, because valueOf matches names such as
	 * NOMSG_RESERVE, not codes.
	 */
	public String getValue() {
		return value;
	}
}
