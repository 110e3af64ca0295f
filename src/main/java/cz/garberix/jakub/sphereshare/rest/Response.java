/*
 * Base reply envelope the typed responses extend, holding a result with a status and a message;
 * ERROR and SUCCESS are status strings.
 */
package cz.garberix.jakub.sphereshare.rest;

public class Response {
    public class ResponseResult {
        public String message;
        public String status;
    }

    public static final String ERROR = "error";
    public static final String SUCCESS = "success";

    public ResponseResult result;
}
