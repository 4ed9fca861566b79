/*
 * Gson model of the getProList reply. VipActivity shows its data only when code is "1", and draws
 * each Pro's pname, textContent, oprice and dprice in a grid cell.
 */
package com.zaltanex.recordingscreen.bean;

import java.util.List;

public class ProListBean {


    public String code;
    public String message;
    public boolean success;
    public List<Pro> data;

    public class Pro {
        public int pageSize;
        public int pageNum;
        public String id;
        public String iosPid;
        public String pname;
        public double oprice;
        public double dprice;
        public String textContent;
        public int pday;
        public int sort;
    }
}
