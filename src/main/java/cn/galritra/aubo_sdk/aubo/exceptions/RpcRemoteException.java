package cn.galritra.aubo_sdk.aubo.exceptions;

/**
 * A failure on the remote side of the RPC connection, declared by Rpc.connect.
 */
public class RpcRemoteException extends Exception {
}
