/*
 * Holds an HTTP status code and response body; a null body is stored as the empty string, and only
 * 200, 201 and 204 count as success.
 */
package com.dorbefen.locationmanager.http;

public class HttpResponse {
    public String responseText = "";
    public int status;

    public HttpResponse(int status, String text) {
        this.status = status;
        if (text != null) {
            responseText = text;
        }
    }


    public String getResponseText() {
        return responseText;
    }

    public int getStatus() {
        return status;
    }

    public Boolean isSuccess() {
        return ((this.status == 200) || (this.status == 201) || (this.status == 204));
    }
}
