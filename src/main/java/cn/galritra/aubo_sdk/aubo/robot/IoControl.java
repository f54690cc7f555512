/*
 * Exposes the robot's I/O operations as thin remote calls over one shared RPC client. Every method
 * joins the robot name, the fixed segment ".IoControl." and its own Java method name into the
 * remote method string. It packs its parameters into an Object array in declaration order, or
 * passes null when it takes none. It hands that array and an expected result class to
 * rpcClient.request and returns the reply unchanged. The two fields are set only by the
 * constructor and read by every call; the class keeps no other state between calls, and no method
 * checks its arguments or the reply.
 */
package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.StandardInputAction;
import cn.galritra.aubo_sdk.aubo.enums.StandardOutputRunState;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Nothing is cached, so each getter makes a fresh request, and two consecutive reads can differ if
 * the remote state changes in between.
 */
public class IoControl {
    /**
     * Shared transport for every request. It is dereferenced on each call, so a null client passed
     * to the constructor fails with NullPointerException at the first method call rather than at
     * construction.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * Prefix naming the target robot. With "rob1", getToolDigitalInputNum requests
     * "rob1.IoControl.getToolDigitalInputNum". A null value is concatenated as the text "null",
     * producing "null.IoControl..." instead of an error.
     */
    private String robotName;

    /**
     * Stores both references without validation. Neither field is reassigned elsewhere in the
     * class, so an instance stays bound to one client and one robot name for its lifetime.
     */
    public IoControl(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * Zero-argument queries such as this pass null, not an empty array, as the argument list; the
     * reply is requested as Integer and returned as is.
     */
    public Integer getStandardDigitalInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalInputNum", null, Integer.class);
    }

    /**
     * Same pattern as the other count queries; only the remote method suffix differs, so renaming
     * the Java method would not change the request unless the string literal is edited too.
     */
    public Integer getToolDigitalInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalInputNum", null, Integer.class);
    }

    public Integer getConfigurableDigitalInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalInputNum", null, Integer.class);
    }

    public Integer getStandardDigitalOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalOutputNum", null, Integer.class);
    }

    public Integer getToolDigitalOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalOutputNum", null, Integer.class);
    }

    /**
     * Sends the index and the flag as a two-element array in that order. The Integer reply goes
     * back to the caller without inspection, so any status it carries must be checked by the
     * caller.
     */
    public Integer setToolIoInput(Integer index, Boolean input) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, input};
        return rpcClient.request(this.robotName + ".IoControl.setToolIoInput", os, Integer.class);
    }
    /**
     * The array holds only the index, and the reply is requested as Boolean. A null index is still
     * sent rather than rejected here.
     */
    public Boolean isToolIoInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.isToolIoInput", os, Boolean.class);
    }

    /**
     * Count query with no arguments; like every method here it adds no bounds that later
     * index-based calls could rely on.
     */
    public Integer getConfigurableDigitalOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalOutputNum", null, Integer.class);
    }

    public Integer getStandardAnalogInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogInputNum", null, Integer.class);
    }

    public Integer getToolAnalogInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogInputNum", null, Integer.class);
    }

    public Integer getStandardAnalogOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogOutputNum", null, Integer.class);
    }

    public Integer getToolAnalogOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogOutputNum", null, Integer.class);
    }

    /**
     * No arguments are sent and nothing local changes, so values returned earlier by the getters
     * are not refreshed by this call.
     */
    public Integer setDigitalInputActionDefault() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.setDigitalInputActionDefault", null, Integer.class);
    }

    /**
     * The StandardInputAction constant itself is placed in the array after the index; how it is
     * encoded for transport is left entirely to rpcClient.request.
     */
    public Integer setStandardDigitalInputAction(Integer index, StandardInputAction action) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, action};
        return rpcClient.request(this.robotName + ".IoControl.setStandardDigitalInputAction", os, Integer.class);
    }

    public Integer setToolDigitalInputAction(Integer index, StandardInputAction action) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, action};
        return rpcClient.request(this.robotName + ".IoControl.setToolDigitalInputAction", os, Integer.class);
    }

    public Integer setConfigurableDigitalInputAction(Integer index, StandardInputAction action) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, action};
        return rpcClient.request(this.robotName + ".IoControl.setConfigurableDigitalInputAction", os, Integer.class);
    }

    /**
     * Asks request to build a StandardInputAction directly from the reply, so the enum conversion
     * happens inside the RPC layer rather than in this method.
     */
    public StandardInputAction getStandardDigitalInputAction(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalInputAction", os, StandardInputAction.class);
    }

    /**
     * Mirrors getStandardDigitalInputAction with only the remote method name changed; the index is
     * sent unchecked.
     */
    public StandardInputAction getToolDigitalInputAction(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalInputAction", os, StandardInputAction.class);
    }

    public StandardInputAction getConfigurableDigitalInputAction(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalInputAction", os, StandardInputAction.class);
    }

    /**
     * Parameterless request whose Integer reply is returned untouched; it does not reset anything
     * held in this object.
     */
    public Integer setDigitalOutputRunstateDefault() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.setDigitalOutputRunstateDefault", null, Integer.class);
    }

    /**
     * Same shape as the input-action setters: index first, then the StandardOutputRunState
     * constant, with the Integer reply returned untouched.
     */
    public Integer setStandardDigitalOutputRunstate(Integer index, StandardOutputRunState runstate) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, runstate};
        return rpcClient.request(this.robotName + ".IoControl.setStandardDigitalOutputRunstate", os, Integer.class);
    }

    public Integer setToolDigitalOutputRunstate(Integer index, StandardOutputRunState runstate) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, runstate};
        return rpcClient.request(this.robotName + ".IoControl.setToolDigitalOutputRunstate", os, Integer.class);
    }

    public Integer setConfigurableDigitalOutputRunstate(Integer index, StandardOutputRunState runstate) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, runstate};
        return rpcClient.request(this.robotName + ".IoControl.setConfigurableDigitalOutputRunstate", os, Integer.class);
    }

    /**
     * Sends five positional values in the order io_type, index, runstate, object_name, threshold;
     * e.g. (0, 3, state, "obj", 0.5) becomes the array [0, 3, state, "obj", 0.5]. Unlike the
     * per-kind setters above, the caller passes io_type explicitly instead of having it fixed by
     * the method name.
     */
    public Integer setDigitalOutputRunstate(Integer io_type, Integer index, StandardOutputRunState runstate, String object_name, Double threshold) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{io_type, index, runstate, object_name, threshold};
        return rpcClient.request(this.robotName + ".IoControl.setDigitalOutputRunstate", os, Integer.class);
    }

    /**
     * Single-index read; the reply is converted to StandardOutputRunState by request, not here.
     */
    public StandardOutputRunState getStandardDigitalOutputRunstate(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalOutputRunstate", os, StandardOutputRunState.class);
    }

    public StandardOutputRunState getToolDigitalOutputRunstate(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalOutputRunstate", os, StandardOutputRunState.class);
    }

    public StandardOutputRunState getConfigurableDigitalOutputRunstate(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalOutputRunstate", os, StandardOutputRunState.class);
    }

    /**
     * Two-element query combining io_type and index, the read-side partner of
     * setDigitalOutputRunstate without its name and threshold.
     */
    public StandardOutputRunState getDigitalOutputRunstate(Integer io_type, Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{io_type, index};
        return rpcClient.request(this.robotName + ".IoControl.getDigitalOutputRunstate", os, StandardOutputRunState.class);
    }

    /**
     * Seven values go into one array. The three lists are each placed as a single element, not
     * spread out, and their lengths are not compared with each other here.
     */
    public Integer addCrossConnection(String id, Integer operator_type, Integer result_type, Integer result_pin, List<Integer> actor_types, List<Integer> actor_pins, List<Boolean> actor_inverts) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{id, operator_type, result_type, result_pin, actor_types, actor_pins, actor_inverts};
        return rpcClient.request(this.robotName + ".IoControl.addCrossConnection", os, Integer.class);
    }

    /**
     * Sends only the id string; this class records no ids, so an id that was never added is not
     * caught here.
     */
    public Integer deleteCrossConnection(String id) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{id};
        return rpcClient.request(this.robotName + ".IoControl.deleteCrossConnection", os, Integer.class);
    }

    /**
     * No arguments are sent, and nothing in this class tracks which connections exist, so there is
     * nothing local to clear.
     */
    public Integer clearCrossConnections() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.clearCrossConnections", null, Integer.class);
    }

    /**
     * Analog counterpart of the digital run-state setters; it reuses StandardOutputRunState for
     * the state argument.
     */
    public Integer setStandardAnalogOutputRunstate(Integer index, StandardOutputRunState runstate) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, runstate};
        return rpcClient.request(this.robotName + ".IoControl.setStandardAnalogOutputRunstate", os, Integer.class);
    }

    public Integer setToolAnalogOutputRunstate(Integer index, StandardOutputRunState runstate) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, runstate};
        return rpcClient.request(this.robotName + ".IoControl.setToolAnalogOutputRunstate", os, Integer.class);
    }

    /**
     * Returns the analog run state as StandardOutputRunState, the same enum used for digital
     * outputs.
     */
    public StandardOutputRunState getStandardAnalogOutputRunstate(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogOutputRunstate", os, StandardOutputRunState.class);
    }

    public StandardOutputRunState getToolAnalogOutputRunstate(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogOutputRunstate", os, StandardOutputRunState.class);
    }

    /**
     * Parameterless request; like the other setters it returns the Integer reply without
     * interpreting it.
     */
    public Integer setDigitalOutputAfterEStopDefault() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.setDigitalOutputAfterEStopDefault", null, Integer.class);
    }

    public Integer setAnalogOutputAfterEStopDefault() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.setAnalogOutputAfterEStopDefault", null, Integer.class);
    }

    /**
     * The index and the Boolean value form the two-element array. Both are boxed types, so a null
     * may be sent.
     */
    public Integer setStandardDigitalOutputAfterEStop(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setStandardDigitalOutputAfterEStop", os, Integer.class);
    }

    public Integer setConfigurableDigitalOutputAfterEStop(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setConfigurableDigitalOutputAfterEStop", os, Integer.class);
    }

    /**
     * Analog variant that takes a Double instead of a Boolean; no range check happens before
     * sending.
     */
    public Integer setStandardAnalogOutputAfterEStop(Integer index, Double value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setStandardAnalogOutputAfterEStop", os, Integer.class);
    }

    /**
     * The domain is an Integer code sent unchanged next to the index; its permitted values are not
     * enforced here.
     */
    public Integer setStandardAnalogInputDomain(Integer index, Integer domain) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, domain};
        return rpcClient.request(this.robotName + ".IoControl.setStandardAnalogInputDomain", os, Integer.class);
    }

    public Integer setToolAnalogInputDomain(Integer index, Integer domain) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, domain};
        return rpcClient.request(this.robotName + ".IoControl.setToolAnalogInputDomain", os, Integer.class);
    }

    /**
     * Returns the domain code as Integer, the same type the matching setter sends.
     */
    public Integer getStandardAnalogInputDomain(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogInputDomain", os, Integer.class);
    }

    public Integer getToolAnalogInputDomain(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogInputDomain", os, Integer.class);
    }

    public Integer setStandardAnalogOutputDomain(Integer index, Integer domain) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, domain};
        return rpcClient.request(this.robotName + ".IoControl.setStandardAnalogOutputDomain", os, Integer.class);
    }

    public Integer setToolAnalogOutputDomain(Integer index, Integer domain) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, domain};
        return rpcClient.request(this.robotName + ".IoControl.setToolAnalogOutputDomain", os, Integer.class);
    }

    /**
     * Unlike the per-index domain setters, this takes only the domain, sent as a one-element
     * array.
     */
    public Integer setToolVoltageOutputDomain(Integer domain) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{domain};
        return rpcClient.request(this.robotName + ".IoControl.setToolVoltageOutputDomain", os, Integer.class);
    }

    /**
     * Query with no arguments that pairs with setToolVoltageOutputDomain.
     */
    public Integer getToolVoltageOutputDomain() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolVoltageOutputDomain", null, Integer.class);
    }

    public Integer getStandardAnalogOutputDomain(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogOutputDomain", os, Integer.class);
    }

    public Integer getToolAnalogOutputDomain(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogOutputDomain", os, Integer.class);
    }

    /**
     * The indexes list is sent as one array element after the name and io_type. setGroupOutput,
     * getGroupOutput and deleteGroupOutput send only a name string, so this name is what callers
     * pass to them later.
     */
    public Integer addGroupOutput(String name, Integer io_type, List<Integer> indexes) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, io_type, indexes};
        return rpcClient.request(this.robotName + ".IoControl.addGroupOutput", os, Integer.class);
    }

    public Integer addGroupInput(String name, Integer io_type, List<Integer> indexes) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, io_type, indexes};
        return rpcClient.request(this.robotName + ".IoControl.addGroupInput", os, Integer.class);
    }

    /**
     * Sends only the name, so it must match the string given to addGroupOutput exactly.
     */
    public Integer deleteGroupOutput(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request(this.robotName + ".IoControl.deleteGroupOutput", os, Integer.class);
    }

    public Integer deleteGroupInput(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request(this.robotName + ".IoControl.deleteGroupInput", os, Integer.class);
    }

    /**
     * The group value travels as a Long, wider than the Integer used for indexes, and is sent
     * without masking against the number of indexes in the group.
     */
    public Integer setGroupOutput(String name, Long value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, value};
        return rpcClient.request(this.robotName + ".IoControl.setGroupOutput", os, Integer.class);
    }

    /**
     * The reply is requested as Long, matching the type that setGroupOutput sends.
     */
    public Long getGroupOutput(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request(this.robotName + ".IoControl.getGroupOutput", os, Long.class);
    }

    public Long getGroupInput(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request(this.robotName + ".IoControl.getGroupInput", os, Long.class);
    }

    /**
     * Level setter for one index; the Pulse variant below adds a Double duration as a third
     * element.
     */
    public Integer setStandardDigitalOutput(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setStandardDigitalOutput", os, Integer.class);
    }

    /**
     * Builds the three-element array index, value, duration; the duration's unit and sign are
     * neither checked nor converted here.
     */
    public Integer setStandardDigitalOutputPulse(Integer index, Boolean value, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value, duration};
        return rpcClient.request(this.robotName + ".IoControl.setStandardDigitalOutputPulse", os, Integer.class);
    }

    public Integer setToolDigitalOutput(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setToolDigitalOutput", os, Integer.class);
    }

    public Integer setToolDigitalOutputPulse(Integer index, Boolean value, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value, duration};
        return rpcClient.request(this.robotName + ".IoControl.setToolDigitalOutputPulse", os, Integer.class);
    }

    public Integer setConfigurableDigitalOutput(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setConfigurableDigitalOutput", os, Integer.class);
    }

    public Integer setConfigurableDigitalOutputPulse(Integer index, Boolean value, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value, duration};
        return rpcClient.request(this.robotName + ".IoControl.setConfigurableDigitalOutputPulse", os, Integer.class);
    }

    public Integer setStandardAnalogOutput(Integer index, Double value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setStandardAnalogOutput", os, Integer.class);
    }

    public Integer setToolAnalogOutput(Integer index, Double value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(this.robotName + ".IoControl.setToolAnalogOutput", os, Integer.class);
    }

    /**
     * Per-index read returning Boolean, while getStandardDigitalInputs takes no index and returns
     * a Long.
     */
    public Boolean getStandardDigitalInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalInput", os, Boolean.class);
    }

    /**
     * No index is sent and one Long comes back; any decoding of that Long is left to the caller.
     */
    public Long getStandardDigitalInputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalInputs", null, Long.class);
    }

    public Boolean getToolDigitalInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalInput", os, Boolean.class);
    }

    public Long getToolDigitalInputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalInputs", null, Long.class);
    }

    public Boolean getConfigurableDigitalInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalInput", os, Boolean.class);
    }

    public Long getConfigurableDigitalInputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalInputs", null, Long.class);
    }

    /**
     * Analog reads come back as Double. If the reply is null, auto-unboxing it to double in the
     * caller throws NullPointerException.
     */
    public Double getStandardAnalogInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogInput", os, Double.class);
    }

    public Double getToolAnalogInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogInput", os, Double.class);
    }

    /**
     * Reads back a single output index as Boolean, the same type that setStandardDigitalOutput
     * sends.
     */
    public Boolean getStandardDigitalOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalOutput", os, Boolean.class);
    }

    public Long getStandardDigitalOutputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStandardDigitalOutputs", null, Long.class);
    }

    public Boolean getToolDigitalOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalOutput", os, Boolean.class);
    }

    public Long getToolDigitalOutputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolDigitalOutputs", null, Long.class);
    }

    public Boolean getConfigurableDigitalOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalOutput", os, Boolean.class);
    }

    public Long getConfigurableDigitalOutputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getConfigurableDigitalOutputs", null, Long.class);
    }

    /**
     * The Double reply is returned without scaling, so its units follow whatever the domain
     * setters configured remotely.
     */
    public Double getStandardAnalogOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getStandardAnalogOutput", os, Double.class);
    }

    public Double getToolAnalogOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(this.robotName + ".IoControl.getToolAnalogOutput", os, Double.class);
    }

    /**
     * Count query with no arguments; its partner getStaticLinkInputs returns a Long rather than a
     * list.
     */
    public Integer getStaticLinkInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStaticLinkInputNum", null, Integer.class);
    }

    public Integer getStaticLinkOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStaticLinkOutputNum", null, Integer.class);
    }

    public Long getStaticLinkInputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStaticLinkInputs", null, Long.class);
    }

    public Long getStaticLinkOutputs() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getStaticLinkOutputs", null, Long.class);
    }

    /**
     * Boolean query with no arguments.
     */
    public Boolean hasEncoderSensor() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.hasEncoderSensor", null, Boolean.class);
    }

    /**
     * type and range_id are sent as a two-element array in that order; neither is validated.
     */
    public Integer setEncDecoderType(Integer type, Integer range_id) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{type, range_id};
        return rpcClient.request(this.robotName + ".IoControl.setEncDecoderType", os, Integer.class);
    }

    /**
     * The tick is sent as a single Integer, with no overflow or sign check.
     */
    public Integer setEncTickCount(Integer tick) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{tick};
        return rpcClient.request(this.robotName + ".IoControl.setEncTickCount", os, Integer.class);
    }

    public Integer getEncDecoderType() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getEncDecoderType", null, Integer.class);
    }

    public Integer getEncTickCount() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getEncTickCount", null, Integer.class);
    }

    /**
     * The delta is passed through as is, so negative values reach the remote side unchanged.
     */
    public Integer unwindEncDeltaTickCount(Integer delta_count) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{delta_count};
        return rpcClient.request(this.robotName + ".IoControl.unwindEncDeltaTickCount", os, Integer.class);
    }

    public Boolean getToolButtonStatus() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getToolButtonStatus", null, Boolean.class);
    }

    /**
     * Returns one Long, while getHandleType returns an Integer; HandleModeType is not used to
     * convert either result here.
     */
    public Long getHandleIoStatus() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getHandleIoStatus", null, Long.class);
    }

    public Integer getHandleType() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getHandleType", null, Integer.class);
    }

    /**
     * The parameter is Object, so the compiler accepts any value; whatever structure the zone
     * needs is not enforced in this class.
     */
    public Integer setWorldZone(Object zone) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{zone};
        return rpcClient.request(this.robotName + ".IoControl.setWorldZone", os, Integer.class);
    }

    /**
     * Zones are addressed by an Integer id here and in enableWorldZone, while setWorldZone takes a
     * whole Object.
     */
    public Integer deleteWorldZone(Integer id) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{id};
        return rpcClient.request(this.robotName + ".IoControl.deleteWorldZone", os, Integer.class);
    }

    /**
     * Sends the id and the flag in that order; the Integer reply is returned without inspection.
     */
    public Integer enableWorldZone(Integer id, Boolean enabled) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{id, enabled};
        return rpcClient.request(this.robotName + ".IoControl.enableWorldZone", os, Integer.class);
    }

    /**
     * Passes raw List.class, so the result is an unchecked raw List assigned to List<Object>; its
     * element types are whatever request builds and are not checked here.
     */
    public List<Object> getWorldZones() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getWorldZones", null, List.class);
    }

    /**
     * Requested as plain Object, which leaves any cast or inspection of the state to the caller.
     */
    public Object getWorldZoneState() throws ExecutionException, InterruptedException {
        return rpcClient.request(this.robotName + ".IoControl.getWorldZoneState", null, Object.class);
    }

}
