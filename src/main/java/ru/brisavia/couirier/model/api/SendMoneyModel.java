/*
 * Holds the type string of a money-sending result and counts it as success when it equals
 * "success" in any letter case.
 */
package ru.brisavia.couirier.model.api;

/**
 * Represents whether money was sent to server
 */
public class SendMoneyModel {

    private String mType;

    private static final String SUCCESS = "success";

    public void setType(String mType) {
        this.mType = mType;
    }

    public String getType() {
        return mType;
    }

    public boolean isSuccess() {
        // A null type gives false.
        return SUCCESS.equalsIgnoreCase(mType);
    }
}
