/*
 * Gson model of an advertisement reply: code, message and success, plus a list of Ad entries
 * holding apic and skipUrl.
 */
package com.zaltanex.recordingscreen.bean;

import java.util.List;

public class Advertise {

    public String code;
    public String message;
    public boolean success;
    public List<Ad> data;

    public class Ad {
        public int pageSize;
        public int pageNum;
        public String apic;
        public String skipUrl;

    }
}
