/*
 * Gson model of an update reply whose single data object carries version, versionId, downloadUrl,
 * isForce, status, pageName and content.
 */
package com.zaltanex.recordingscreen.bean;

public class UpdateBean {


    public String code;
    public String message;
    public boolean success;
    public Data data;




    public class Data {
        public int version;
        public String versionId;
        public String downloadUrl;
        public int isForce;
        public String status;
        public String pageName;
        public String content;


    }
}
