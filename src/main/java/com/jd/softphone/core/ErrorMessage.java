/*
 * Builds an error record from an int type and code and picks its message text. The text comes from
 * ResourceUtils under a key made of the prefix, the type and the code. The caller's text is used
 * only when the lookup is null or empty. The fields are fixed after construction.
 */
package com.jd.softphone.core;

import com.jd.softphone.core.utils.ResourceUtils;

public class ErrorMessage {

    private int errorType;

    private String message;

    private int errorCode;

    public int getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public ErrorMessage(int errorType, String message, int errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;

        // For example, errorType 1 and errorCode 42 give the key error_code_1_42.
        String code = Constants.ERROR_CODE_MES_KEY_PREFIX + errorType + "_" + errorCode;
        this.setMessage(code, message);
    }

    public ErrorMessage(int errorType, int errorCode) {
        this.errorType = errorType;
        this.errorCode = errorCode;

        String code = Constants.ERROR_CODE_MES_KEY_PREFIX + errorType + "_" + errorCode;
        // The fallback is empty, so message becomes an empty string when no resource value exists.
        this.setMessage(code, "");
    }

    private void setMessage(String code, String message) {
        String errorMessage = ResourceUtils.getValue(code);
        // A non-empty resource value always wins. Otherwise the argument is used, and it may
        // itself be null.
        if (errorMessage != null && !"".equals(errorMessage)) {
            this.message = errorMessage;
        } else {
            this.message = message;
        }
    }

    public String toString() {
        // Prints message, then errorCode, then errorType.
        StringBuffer sb = new StringBuffer();

        sb.append("ErrorMessage[message=").append(message).append(", ");
        sb.append("errorCode=").append(errorCode).append(", ");
        sb.append("errorType=").append(errorType).append("]");

        return sb.toString();
    }
}
