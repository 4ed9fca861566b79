/*
 * Gson model of a configuration reply whose data list holds Pro entries with integer aliPay,
 * iosPay and cavd beside paging fields.
 */
package com.zaltanex.recordingscreen.bean;

import java.util.List;

public class ConfInfoBean {
    public String code;
    public String message;
    public boolean success;
    public List<Pro> data;

    public class Pro {
        public int pageSize;
        public int pageNum;
        public int aliPay;
        public int iosPay;
        public int cavd;
    }
}
