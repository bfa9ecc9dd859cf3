package com.renvalor.entity;

/**
 * The JSON body the servlets write with Gson. A null field is left out of the JSON.
 */
public class Response {
    private Boolean status;
    private String message;
    private String results;
    private String redirectTo;

    public Boolean getStatus() {
        return status;
    }

    public void setStatus(Boolean status) {
        this.status = status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResults(String results) {
        this.results = results;
    }

    public void setRedirectTo(String redirectTo) {
        this.redirectTo = redirectTo;
    }
}
