/*
 * Carries the details of a failed request: its URL, a numeric code and messages. It is shaped for
 * Gson, whose default naming uses field names such as error_description as the JSON keys.
 */
package com.rallalin.ireap.model;

import com.google.gson.annotations.Expose;

public class ErrorInfo {

    private @Expose String exceptionMessage;
    private @Expose String internalMessage;
    private @Expose int code;
    private @Expose String url;
    /**
     * error and error_description are set by no constructor, only by setters or by
     * deserialization.
     */
    private @Expose String error;
    private @Expose String error_description;

    public ErrorInfo() {
    }

    /**
     * In this form the internal message repeats the exception message, so getInternalMessage
     * matches getExceptionMessage until a setter changes one of them.
     */
    public ErrorInfo(String url, String exceptionMessage, int code) {
        this.url = url;
        this.exceptionMessage = exceptionMessage;
        this.code = code;
        this.internalMessage = exceptionMessage;
    }

    /**
     * Lets the caller keep a separate internal message apart from the exception message.
     */
    public ErrorInfo(String url, String exceptionMessage, int code, String internalMessage) {
        this.url = url;
        this.exceptionMessage = exceptionMessage;
        this.code = code;
        this.internalMessage = internalMessage;
    }

    public int getCode() {
        return code;
    }

    public String getError() {
        return error;
    }

    public String getError_description() {
        return error_description;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    public String getInternalMessage() {
        return internalMessage;
    }

    public String getUrl() {
        return url;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setError_description(String error_description) {
        this.error_description = error_description;
    }

    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    public void setInternalMessage(String internalMessage) {
        this.internalMessage = internalMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }


}
