/*
 * Gson model of a reply that nests one VersionInfo under data. VersionInfo carries sId, spId and
 * scId alongside vcode, ctime, cif, qqs and an id.
 */
package com.zaltanex.recordingscreen.bean;

public class DetectionBean {
    public String code;
    public String message;
    public boolean success;
    public Data data;


    public class Data {
        public VersionInfo versionInfo;
    }

    public class VersionInfo {
        public int cif;
        public String sId;
        public String spId;
        public String scId;
        public String id;
        public String ctime;
        public String vcode;
        public String qqs;
        public int pageSize;

    }


}
