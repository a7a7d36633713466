package com.teltatro.alley.data;

import java.io.Serializable;

/**
 * What every server response carries: a status code as text ("200" on success) and a message.
 */
public class BaseResponse implements Serializable {
    protected String status;
    protected String message;

    public BaseResponse() {
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
