/*
 * Holds an error as two mutable strings, an entity and a description; the no-argument constructor
 * leaves both null, while the other sets only the entity.
 */
package ru.brisavia.couirier.model.api;

public class ErrorApiModel {

    private String mEntity;
    private String mDescr;

    public ErrorApiModel() {

    }
    public ErrorApiModel(String entity) {
        mEntity = entity;
    }

    public void setEntity(String entity) {
        mEntity = entity;
    }

    public String getEntity() {
        return mEntity;
    }

    public void setDescr(String descr) {
        mDescr = descr;
    }

    public String getDescr() {
        return mDescr;
    }
}
