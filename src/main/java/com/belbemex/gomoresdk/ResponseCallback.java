/*
 * Result hook for one PostTask: it gets the response body when that is non-empty, and onFailure
 * otherwise.
 */
package com.belbemex.gomoresdk;

interface ResponseCallback
{
    void onResponse(String result);
    void onFailure();
}
