/*
 * Gson model of a reply whose data list holds entries with id, sid, cname and spId, plus integer
 * aliPay, iosPay and cavd flags.
 */
package com.zaltanex.recordingscreen.bean;

import java.util.List;

public class SpcBean {
    public String code;
    public String message;
    public boolean success;
    public List<Data> data;

    public class Data {
        public int pageSize;
        public int pageNum;
        public String id;
        public String sid;
        public String cname;
        public String spId;
        public int aliPay;
        public int iosPay;
        public int cavd;
    }
}
