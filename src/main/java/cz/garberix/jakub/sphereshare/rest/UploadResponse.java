/*
 * Reply envelope whose data carries only the id string of an upload.
 */
package cz.garberix.jakub.sphereshare.rest;

public class UploadResponse extends Response {
    public class UploadData {
        public String id;
    }

    public UploadData data;
}
