/*
 * Gson model of the createOrder reply; VipActivity passes data.body to payV2 and keeps
 * data.orderNumber for queryOrder.
 */
package com.zaltanex.recordingscreen.bean;

public class CreateOrderBean {
    public String code;
    public String message;
    public boolean success;
    public Data data;

    public class Data {
        public String code;
        public String body;
        public String orderNumber;
        public String outTradeNo;
    }
}
