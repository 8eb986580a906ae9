package ru.brisavia.couirier.model.api;

/**
 * Interface to represent about some of the class is able to show its data in http request
 */
public interface IBuildRequestBody {
    /**
     * Returns the complete request body to send, already formatted as text.
     */
    public String buildRequestBody();
}
