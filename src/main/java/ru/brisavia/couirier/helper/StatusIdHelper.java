/*
 * Maps order status numbers to the status words used in the set-status API path.
 */
package ru.brisavia.couirier.helper;

public class StatusIdHelper {
    /**
     * Thirteen entries, indexed 0 to 12, while the named constants run from 1 to 13.
     * setStatusOrder indexes this array with its statusId argument as is.
     */
    public final static String[] STATUS_ARRAY = {"new", "deleted", "activ", "cancel", "executing", "refusal", "canceled", "carry", "executed", "paid", "false", "notpaid", "closed"};

    public final static int NEW = 1;
    public final static int DELETED = 2;
    public final static int ACTIVE = 3;
    public final static int CANCEL = 4;
    public final static int EXECUTING = 5;
    public final static int REFUSAL = 6;
    public final static int CANCELED = 7;
    public final static int CARRY = 8;
    public final static int EXECUTED = 9;
    public final static int PAID = 10;
    public final static int FALSE = 11;
    public final static int NOT_PAYED = 12;
    public final static int CLOSED = 13;
}
