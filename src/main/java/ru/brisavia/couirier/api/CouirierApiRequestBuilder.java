/*
 * Collects a request type, a relative path and a string body through chained setters, then build()
 * hands them to CouirierApiRequestGetter to make the matching Apache HttpUriRequest.
 */
package ru.brisavia.couirier.api;

import org.apache.http.client.methods.HttpUriRequest;

/**
 * Builder to build {@link HttpUriRequest} for CouirierApi
 */

public class CouirierApiRequestBuilder {
	public RequestType mType;
	public String mEntity;
	public String mUri;

	public CouirierApiRequestBuilder setEntity(String entity) {
		mEntity = entity;
		return this;
	}

	public CouirierApiRequestBuilder setType(RequestType type) {
		mType = type;
		return this;
	}

	public CouirierApiRequestBuilder setPath(String path) {
		mUri = path;
		return this;
	}

	public HttpUriRequest build() {
		HttpUriRequest request = null;
		// mType must be set before build(), since a switch on a null enum throws
		// NullPointerException. GET and DELETE ignore mEntity.
		switch (mType) {
			case POST:
				request = CouirierApiRequestGetter.getPOSTRequest(mUri, mEntity);
				break;
			case GET:
				request = CouirierApiRequestGetter.getGETRequest(mUri);
				break;
			case PUT:
				request = CouirierApiRequestGetter.getPUTRequest(mUri, mEntity);
				break;
			case DELETE:
				request = CouirierApiRequestGetter.getDELETERequest(mUri);
				break;
			default:
				break;
		}
		return request;
	}

	public enum RequestType {
		POST,
		GET,
		PUT,
		DELETE
	}
}
