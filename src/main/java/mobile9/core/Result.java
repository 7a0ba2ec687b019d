package mobile9.core;

import android.os.Bundle;

import mobile9.R;
import mobile9.util.ResourcesUtil;

/**
 * A class for storing the result of an HTTP call.
 */
public class Result {
    // the error value in case something failed.
    // when error value is null, the call was successful.
    public Error error;

    // other values after accessing and retrieving data from a call
    public String message;
    public Object data;
    public Bundle extras;

    /**
     * Constructor.
     *
     * @param e the error value, null if successful
     * @param data the data object to be injected
     * @param extras optional bundle extras
     */
    public Result(Error e, Object data, Bundle extras) {
        error = e;
        this.data = data;
        // extras is never null after construction.
        this.extras = (extras == null) ? new Bundle() : extras;
    }

    /**
     * Constructor.
     *
     * @param e the error value, null if successful
     * @param data a data object to be injected
     */
    public Result(Error e, Object data) {
        // A Bundle becomes extras. A String with a non-null error becomes message. Anything else,
        // including a String with a null error, becomes data.
        this(e, null, null);
        if (data instanceof Bundle) {
            this.extras = (Bundle) data;
        } else if (e != null && data instanceof String) {
            this.message = (String) data;
        } else {
            this.data = data;
        }
    }

    /**
     * Constructor.
     *
     * @param e the error value, null if successful
     */
    public Result(Error e) {
        this(e, null, null);
    }

    /**
     * Checks the call result, if call was successful or not.
     *
     * @return true if call was successful, false if errors happened
     */
    public final boolean isSuccess() {
        return error == null;
    }

    /**
     * Getter for message. If message is available it returns that, else an
     * error message based on the error code is returned.
     *
     * @return the message
     */
    public final String getMessage() {
        // A stored message takes precedence over the default text for the error.
        return (message != null) ? message : getErrorMessage(error);
    }

    /**
     * Getter for the error message.
     *
     * @param error the error enum
     * @return the message string
     */
    public static String getErrorMessage(Error error) {
        String message = "";
        // error must not be null, since switching on null throws NullPointerException. Any other
        // enum value gives an empty string.
        switch (error) {
            case DATA:
                message = ResourcesUtil.getString(R.string.data_problem);
                break;
            case NETWORK:
                message = ResourcesUtil.getString(R.string.connection_problem);
                break;
            case OFFLINE:
                message = ResourcesUtil.getString(R.string.no_internet_connection);
                break;
        }
        return message;
    }
}
