package cn.galritra.aubo_sdk.aubo.entity;

/**
 * The controller's system information, as the "getSystemInfo" call returns it. Gson fills the
 * field by name; other fields of the reply are ignored.
 */
public class SystemInfo {
    /**
     * Interface version as major * 1000000 + minor * 1000 + patch, e.g. 28001 for 0.28.1. Rpc
     * splits it that way when it checks the compatibility.
     */
    private Integer interfaceVersionCode;

    public Integer getInterfaceVersionCode() {
        return interfaceVersionCode;
    }
}
