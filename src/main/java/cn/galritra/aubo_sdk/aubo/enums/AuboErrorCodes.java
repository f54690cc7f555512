package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Result codes of the SDK's own calls. AUBO_OK is 0 and every error code is positive; calls that
 * return an int report an error as the negated code, as Rpc.connect does.
 */
public enum AuboErrorCodes {
    AUBO_OK(0),
    /** The call does not fit the current state, e.g. a robot is selected before the login. */
    AUBO_BAD_STATE(1),
    /** An argument is out of range, e.g. a robot index past the robot list. */
    AUBO_INVL_ARGUMENT(2),
    /** The controller did not accept the connection. */
    AUBO_CONN_REFUSED(3),
    /** The controller's interface version does not fit this SDK. */
    AUBO_VERSION_INCOMPAT(4);

    private final Integer code;

    AuboErrorCodes(Integer code) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }
}
