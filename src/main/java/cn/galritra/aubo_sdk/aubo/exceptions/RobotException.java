package cn.galritra.aubo_sdk.aubo.exceptions;

/**
 * The controller answered, but not with what the robot call needs, e.g. no robot names at login.
 * Checked, and apart from IOException, so callers can tell it from a transport failure.
 */
public class RobotException extends Exception {
    public RobotException(String message) {
        super(message);
    }
}
