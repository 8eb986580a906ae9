/*
 * A callback pair that CouirierResponseHandler calls at most once per request, passing the
 * runner's action string.
 */
package ru.brisavia.couirier.api;

import ru.brisavia.couirier.model.api.ErrorApiModel;

/**
 * Response callback
 */
public interface OnRequestFinished {

    void onRequestSucced(String action, int responceCode, String responce);

    void onRequsetFailed(String action, int responceCode, ErrorApiModel error);
}
